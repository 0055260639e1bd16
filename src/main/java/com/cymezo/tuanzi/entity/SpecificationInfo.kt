/*
 * Groups one background UrlEntity with a mutable java.util.ArrayList of Figure entries.
 */
package com.cymezo.tuanzi.entity

import java.util.ArrayList

data class SpecificationInfo(
        var background: UrlEntity,
        var figure: ArrayList<Figure>
)
