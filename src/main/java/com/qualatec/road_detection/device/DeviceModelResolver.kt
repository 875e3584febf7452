/*
 * Builds a readable device label from Build.MANUFACTURER, Build.MODEL and vendor marketing-name
 * system properties. Both public entry points read the marketing name first and fall back to
 * Build.MODEL. normalizeDisplayName then strips a repeated brand prefix and adds the sub-brand
 * label when the manufacturer is itself a sub-brand. After that, shouldUseNormalizedOnly decides
 * whether the manufacturer is prepended. The object keeps no mutable state, so every call reads
 * the properties again.
 */
package com.qualatec.road_detection.device

import android.os.Build
import java.util.Locale

/**
 * 解析「品牌 + 机型」展示字符串（manufacturer + model）。
 */
object DeviceModelResolver {
    /**
     * readMarketingName probes these keys in this order. The first key whose value is non-empty
     * and not "unknown" wins, so earlier keys take priority.
     */
    private val marketingNameKeys =
        listOf(
            "ro.product.marketname",
            "ro.product.odm.marketname",
            "ro.product.vendor.marketname",
            "ro.product.model.marketname",
            "ro.vendor.oplus.market.name",
            "ro.vivo.market.name",
            "ro.config.marketing_name",
        )

    /** 主品牌 → 子品牌（商品名前缀），如 xiaomi → redmi / poco */
    private val parentToSubBrands: Map<String, List<String>> =
        mapOf(
            "xiaomi" to listOf("redmi", "poco"),
            "vivo" to listOf("iqoo"),
            "oppo" to listOf("realme"),
        )

    /** Build.MANUFACTURER 为子品牌（可单独发售时） */
    private val standaloneSubBrands = parentToSubBrands.values.flatten().toSet()

    /**
     * @return 品牌 + 型号，例如 Samsung SM-S9360、Xiaomi MI NOTE PRO、Honor BVL-AN16
     */
    fun resolveBrandModel(): String {
        // Example: MANUFACTURER "samsung" becomes "Samsung". With no marketing name and MODEL
        // "SM-S9360", no skip rule matches, so the result is "Samsung SM-S9360".
        val brand = formatManufacturer(Build.MANUFACTURER)
        val marketingName = readMarketingName()
        if (!marketingName.isNullOrBlank()) {
            val name = normalizeDisplayName(brand, marketingName)
            // Example: brand "Xiaomi" with marketing name "Redmi Note 12" is unchanged by
            // normalising and counts as a sub-brand product, so the result is "Redmi Note 12" with
            // no brand added.
            return if (shouldUseNormalizedOnly(brand, name)) {
                name
            } else {
                "$brand $name".trim()
            }
        }
        return fallbackBrandModel(brand)
    }

    /** 对外只展示机型名，例如 SM-G9860、MI NOTE PRO */
    fun resolveMarketName(): String {
        // Unlike resolveBrandModel, this never prepends the manufacturer. The brand only feeds
        // normalisation, which still adds the label for sub-brand manufacturers.
        val marketingName = readMarketingName()
        if (!marketingName.isNullOrBlank()) {
            val brand = formatManufacturer(Build.MANUFACTURER)
            return normalizeDisplayName(brand, marketingName)
        }
        // Without a marketing name, the raw model is returned without normalisation.
        val model = Build.MODEL?.trim().orEmpty()
        return if (model.isEmpty()) "Unknown" else model
    }

    private fun fallbackBrandModel(brand: String): String {
        val model = Build.MODEL?.trim().orEmpty()
        if (model.isEmpty()) return "Unknown"
        val displayName = normalizeDisplayName(brand, model)
        return when {
            shouldUseNormalizedOnly(brand, displayName) -> displayName
            // The prefix is also skipped when the brand appears anywhere in the model: brand
            // "Honor" with model "HONOR 90" gives "HONOR 90".
            containsManufacturer(displayName, brand) -> displayName
            else -> "$brand $displayName".trim()
        }
    }

    /**
     * @param mainBrand 已格式化的主品牌（如 Xiaomi、Samsung）
     * @param name 商品名或型号名
     */
    @Suppress("CyclomaticComplexMethod", "ReturnCount")
    private fun normalizeDisplayName(mainBrand: String, name: String): String {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return trimmed
        // A leading "<brand> " is dropped first, and only then a parent-brand prefix standing
        // before a sub-brand.
        var text = stripManufacturerPrefix(trimmed, mainBrand)
        text = stripParentBrandBeforeSubBrand(mainBrand, text)
        // Example: MANUFACTURER "iqoo" formats to "iQOO". A marketing name "V2024A" lacks that
        // prefix, so the result is "iQOO V2024A".
        if (isStandaloneSubBrandManufacturer(mainBrand)) {
            val subDisplay = formatSubBrandDisplay(mainBrand)
            if (!nameStartsWithBrand(text, subDisplay)) {
                return "$subDisplay $text".trim()
            }
        }
        return text.trim().ifEmpty { name.trim() }
    }

    /** 去掉与主品牌重复的前缀，如 Samsung SM-S928U1 → SM-S928U1 */
    private fun stripManufacturerPrefix(name: String, mainBrand: String): String {
        // "Unknown" comes from an empty manufacturer and is never stripped as a prefix.
        if (mainBrand.equals("Unknown", ignoreCase = true)) return name
        val prefix = "$mainBrand "
        if (!name.startsWith(prefix, ignoreCase = true)) return name
        return name.substring(prefix.length).trim().takeIf { it.isNotEmpty() } ?: name
    }

    /**
     * 名称以子品牌开头时去掉主品牌前缀：
     * Xiaomi Redmi M2103K19C → Redmi M2103K19C；Vivo iQOO X70 → iQOO X70
     */
    private fun stripParentBrandBeforeSubBrand(mainBrand: String, text: String): String {
        val subBrands = parentToSubBrands[mainBrand.lowercase(Locale.ROOT)] ?: return text
        if (subBrands.none { nameStartsWithBrand(text, it) }) return text
        val parentPrefix = "$mainBrand "
        if (!text.startsWith(parentPrefix, ignoreCase = true)) return text
        return text.substring(parentPrefix.length).trim().takeIf { it.isNotEmpty() } ?: text
    }

    private fun isStandaloneSubBrandManufacturer(mainBrand: String): Boolean {
        return mainBrand.lowercase(Locale.ROOT) in standaloneSubBrands
    }

    /** 名称已含主品牌、为子品牌商品名或厂商本身是子品牌时，直接展示名称，不加主品牌 */
    private fun shouldUseNormalizedOnly(mainBrand: String, normalized: String): Boolean {
        if (containsManufacturer(normalized, mainBrand)) return true
        if (isSubBrandProduct(mainBrand, normalized)) return true
        if (isStandaloneSubBrandManufacturer(mainBrand)) return true
        return false
    }

    private fun isSubBrandProduct(mainBrand: String, name: String): Boolean {
        val subBrands = parentToSubBrands[mainBrand.lowercase(Locale.ROOT)] ?: return false
        return subBrands.any { nameStartsWithBrand(name, it) }
    }

    private fun nameStartsWithBrand(name: String, brand: String): Boolean =
        name.startsWith(brand, ignoreCase = true) ||
            name.startsWith(formatSubBrandDisplay(brand), ignoreCase = true)

    /** Build.MANUFACTURER → 展示品牌（含子品牌大小写） */
    private fun formatManufacturer(raw: String?): String {
        // A null or blank manufacturer becomes "Unknown", which containsManufacturer and
        // stripManufacturerPrefix treat as no brand.
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty()) return "Unknown"
        return formatSubBrandDisplay(trimmed)
    }

    /**
     * Listed sub-brands get fixed casing. Any other key only has its first character titlecased in
     * the default locale, so "samsung" becomes "Samsung" and "HUAWEI" stays as it is.
     */
    private fun formatSubBrandDisplay(key: String): String {
        return when (key.lowercase(Locale.ROOT)) {
            "redmi" -> "Redmi"
            "poco" -> "POCO"
            "iqoo" -> "iQOO"
            "realme" -> "realme"
            else -> key.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
        }
    }

    private fun containsManufacturer(name: String, manufacturer: String): Boolean {
        // The match is a case-insensitive substring anywhere in the name, not just a prefix.
        if (manufacturer.equals("Unknown", ignoreCase = true)) return false
        return name.contains(manufacturer, ignoreCase = true)
    }

    private fun readMarketingName(): String? {
        for (key in marketingNameKeys) {
            val value = readSystemProperty(key)?.trim()
            if (!value.isNullOrEmpty() && !value.equals("unknown", ignoreCase = true)) {
                return value
            }
        }
        return null
    }

    private fun readSystemProperty(key: String): String? {
        return try {
            // SystemProperties is reached by reflection. An unset key returns the "" default,
            // which becomes null, and any reflection failure also yields null.
            val clazz = Class.forName("android.os.SystemProperties")
            val get = clazz.getMethod("get", String::class.java, String::class.java)
            (get.invoke(null, key, "") as? String)?.takeIf { it.isNotEmpty() }
        } catch (_: Exception) {
            null
        }
    }
}
