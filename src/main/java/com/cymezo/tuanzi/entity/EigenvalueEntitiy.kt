/*
 * Holds a single eigenvalue, kept as a String rather than a number.
 */
package com.cymezo.tuanzi.entity

data class EigenvalueEntitiy(var eigenvalue: String)
