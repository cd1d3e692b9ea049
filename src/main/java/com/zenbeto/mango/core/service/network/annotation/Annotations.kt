package com.zenbeto.mango.core.service.network.annotation

/** 常量字段的显示名称 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class Alias(val value: String)

/** 常量类在没有匹配字段时的显示名称 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class Default(val value: String)

/** 字段类型展开到 fields 参数中 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class Append

/** 由服务器关联填充的类型 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class Populate

/** 不出现在 fields 参数中的字段 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class Skip
