package com.cymezo.tuanzi.entity

import java.io.Serializable

/**
 * Description : URl实体
 */
data class UrlEntity(var original: String,
                     var thumbnail: String) : Serializable
