/*
 * Translates displayed text into the current UI language by mapping known Russian or English
 * strings onto string resources. A source string is looked up in the exact table first, then
 * matched against placeholder templates, whose captured arguments are translated recursively.
 * Failing both, it is split on the first separator it contains and each piece is translated;
 * unmatched text comes back unchanged. Results are cached per language and source. initialize must
 * be called before the context-free overloads can translate anything.
 */
package com.bratevel.app.ui

import android.content.Context
import com.bratevel.app.R
import java.util.Locale

object UiStrings {
    data class Entry(
        val ru: String,
        val en: String,
        val resource: Int
    )
    data class Template(
        val pattern: Regex,
        val argumentIndices: List<Int>,
        val entry: Entry
    )
    private const val UiTranslationCacheSize = 256
    private const val UiTranslationDepth = 4
    private var application: Context? = null
    // Catalog entries without placeholders, looked up by their Russian and English text
    private val exact: Map<String, Entry> = buildMap(8) {
        for (entry in catalog) {
            // Only placeholder-free texts go here, and putIfAbsent keeps the first entry when two
            // entries share a text.
            if (!Regex("%[0-9]+[\$]s").containsMatchIn(entry.ru)) {
                putIfAbsent(entry.ru, entry)
                putIfAbsent(entry.en, entry)
            }
        }
    }
    // Entries with positional placeholders, turned into patterns with one lazy group per placeholder;
    // longer patterns are tried first
    private val templates: List<Template> = catalog.flatMap { entry ->
        listOf(entry.ru, entry.en).distinct().mapNotNull { text ->
            val placeholders = Regex("%[0-9]+[\$]s").findAll(text).toList()
            if (placeholders.isEmpty()) {
                null
            } else {
                val builder = StringBuilder("^")
                var start = 0
                for (placeholder in placeholders) {
                    builder.append(Regex.escape(text.substring(start, placeholder.range.first)))
                    // Example: "%2$s of %1$s" becomes "^(.*?)\Q of \E(.*?)$" with argument indices
                    // [1, 0].
                    builder.append("(.*?)")
                    start = placeholder.range.last + 1
                }
                builder.append(Regex.escape(text.substring(start))).append("$")
                Template(
                    Regex(builder.toString()),
                    placeholders.map { it.value.substring(1).substringBefore('$').toInt() - 1 },
                    entry
                )
            }
        }
    }.sortedByDescending { it.pattern.pattern.length }
    /**
     * Access order plus removeEldestEntry keeps only the 256 most recently used translations.
     */
    private val cache = object : LinkedHashMap<Pair<String, String>, String>(
        UiTranslationCacheSize,
        0.75f,
        true
    ) {
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<Pair<String, String>, String>?
        ) = size > UiTranslationCacheSize
    }
    fun initialize(context: Context) {
        application = context.applicationContext
    }
    /**
     * Falls back to "ru" when no context is available.
     */
    fun language(context: Context? = application): String =
        context?.getString(R.string.rumi_ui_language) ?: "ru"
    fun locale(): Locale = Locale.forLanguageTag(language())
    fun text(source: String): String =
        application?.let { text(it, source) } ?: source
    fun text(context: Context, source: String): String =
        translate(context, source, 0)
    private fun translate(context: Context, source: String, depth: Int): String {
        // The depth limit bounds recursion through template arguments and separator pieces.
        if (source.isEmpty() || depth > UiTranslationDepth) return source
        val key = Pair(language(context), source)
        // The lookup and the store take the lock separately, so two threads may translate the same
        // key; the last write wins.
        synchronized(cache) { cache[key] }?.let { return it }
        val translated =
            exact[source]?.let { context.getString(it.resource) }
                ?: templates.firstNotNullOfOrNull { template ->
                    val match = template.pattern.matchEntire(source) ?: return@firstNotNullOfOrNull null
                    // Arguments are sized to the highest placeholder index plus one, and unused
                    // slots stay empty strings.
                    val arguments = Array(template.argumentIndices.max() + 1) { "" }
                    template.argumentIndices.forEachIndexed { matchIndex, argumentIndex ->
                        val value = match.groupValues[matchIndex + 1]
                        // A group that captured the whole source is passed through as is, which
                        // avoids recursing on identical input.
                        arguments[argumentIndex] = if (value == source) value
                            else translate(context, value, depth + 1)
                    }
                    context.getString(template.entry.resource, *arguments.copyOf())
                }
                ?: listOf("\n\n", "\n", " · ", " • ", " — ", ", ").firstOrNull(source::contains)
                    ?.let { separator ->
                        source.split(separator)
                            .joinToString(separator) { translate(context, it, depth + 1) }
                    }
                ?: source
        synchronized(cache) { cache[key] = translated }
        return translated
    }
}
