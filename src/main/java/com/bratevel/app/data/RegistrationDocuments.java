/*
 * Knows the legal documents a registration may require, keyed by slug. Each slug maps to a pair of
 * a Russian title and a page name. Several aliases share one page, so "terms" and "public_offer"
 * both lead to "offer". required pulls the requested slugs out of a server error body. title and
 * url then turn each slug into text and a link.
 */
package com.bratevel.app.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

public final class RegistrationDocuments {
    public static final int $stable;
    public static final RegistrationDocuments INSTANCE = new RegistrationDocuments();
    private static final Map<String, Pair<String, String>> mapping;

    static {
        Pair[] pairArr = new Pair[8];
        pairArr[0] = new Pair("offer", new Pair("Публичная оферта", "offer"));
        pairArr[1] = new Pair("public_offer", new Pair("Публичная оферта", "offer"));
        pairArr[2] = new Pair("terms", new Pair("Публичная оферта", "offer"));
        pairArr[3] = new Pair("privacy", new Pair("Политика обработки персональных данных", "privacy"));
        pairArr[4] = new Pair("privacy_policy", new Pair("Политика обработки персональных данных", "privacy"));
        pairArr[5] = new Pair("personal_data", new Pair("Политика обработки персональных данных", "privacy"));
        pairArr[6] = new Pair("refund", new Pair("Правила возврата", "refund"));
        pairArr[7] = new Pair("partners", new Pair("Правила партнёрской программы", "partners"));
        mapping = MapsKt.mapOf(pairArr);
        $stable = 8;
    }

    private RegistrationDocuments() {
    }

    @SuppressWarnings("unchecked")
    public final List<String> required(String errorBody) {
        List empty = Collections.emptyList();
        try {
            // A null body is parsed as an empty string, which fails, lands in the catch and gives
            // the empty list.
            JsonElement detail = JsonElementKt.getJsonObject(ModelsKt.getRumiJson().parseToJsonElement(errorBody != null ? errorBody : "")).get("detail");
            JsonObject detailObject = detail != null ? JsonElementKt.getJsonObject(detail) : null;
            JsonElement missing = detailObject != null ? detailObject.get("missing") : null;
            JsonArray documents = missing instanceof JsonArray ? (JsonArray) missing : null;
            // An empty "missing" array counts as absent, so the "documents" array is tried next.
            if (documents != null && documents.isEmpty()) {
                documents = null;
            }
            if (documents == null) {
                JsonElement listed = detailObject != null ? detailObject.get("documents") : null;
                documents = listed instanceof JsonArray ? (JsonArray) listed : null;
            }
            List slugs = null;
            if (documents != null) {
                ArrayList arrayList = new ArrayList(documents.size());
                for (JsonElement element : documents) {
                    arrayList.add(JsonElementKt.getJsonPrimitive(element).getContent());
                }
                slugs = new ArrayList(new LinkedHashSet(arrayList));
            }
            if (slugs == null) {
                slugs = empty;
            }
            // Accept only a non-empty list of at most 8 known document slugs
            int size = slugs.size();
            if (1 <= size && size < 9) {
                boolean allKnown = true;
                for (Object slug : slugs) {
                    // One unknown slug rejects the whole list: ["privacy", "foo"] returns empty,
                    // not just ["privacy"].
                    if (!mapping.containsKey(slug)) {
                        allKnown = false;
                        break;
                    }
                }
                if (allKnown) {
                    return slugs;
                }
            }
        } catch (Exception e) {
        }
        // Every failure ends here, including a body that is not a JSON object and elements that
        // cannot be read.
        return empty;
    }

    public final String title(String slug) {
        String str;
        Pair<String, String> pair = mapping.get(slug);
        // An unknown slug falls back to itself as the title.
        return (pair == null || (str = pair.getFirst()) == null) ? slug : str;
    }

    public final String url(String slug) {
        String str;
        Pair<String, String> pair = mapping.get(slug);
        // An unknown slug gives null. A known one gives the fixed legal base address followed by
        // its page name and ".html", so "terms" links to the offer page.
        if (pair == null || (str = pair.getSecond()) == null) {
            return null;
        }
        return "https://velaserv.example/legal/" + str + ".html";
    }
}
