/*
 * Knows the legal documents a registration may require, keyed by slug. Each slug maps to a pair of
 * a Russian title and a page name. Several aliases share one page, so "terms" and "public_offer"
 * both lead to "offer". required pulls the requested slugs out of a server error body. title and
 * url then turn each slug into text and a link.
 */
package com.bratevel.app.data;

import i8.h_2;

import j8.k_2;
import j8.l_2;
import j8.p_2;
import j8.t_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import u9.e_2;
import u9.m_2;
import u9.n_2;
import u9.y_2;

public final class RegistrationDocuments {
    public static final int $stable;
    public static final RegistrationDocuments INSTANCE = new RegistrationDocuments();
    private static final Map<String, h_2> mapping;

    static {
        h_2[] pairArr = new h_2[8];
        pairArr[0] = new h_2("offer", new h_2("Публичная оферта", "offer"));
        pairArr[1] = new h_2("public_offer", new h_2("Публичная оферта", "offer"));
        pairArr[2] = new h_2("terms", new h_2("Публичная оферта", "offer"));
        pairArr[3] = new h_2("privacy", new h_2("Политика обработки персональных данных", "privacy"));
        pairArr[4] = new h_2("privacy_policy", new h_2("Политика обработки персональных данных", "privacy"));
        pairArr[5] = new h_2("personal_data", new h_2("Политика обработки персональных данных", "privacy"));
        pairArr[6] = new h_2("refund", new h_2("Правила возврата", "refund"));
        pairArr[7] = new h_2("partners", new h_2("Правила партнёрской программы", "partners"));
        mapping = t_2.Z(pairArr);
        $stable = 8;
    }

    private RegistrationDocuments() {
    }

    @SuppressWarnings("unchecked")
    public final List<String> required(String errorBody) {
        List empty = p_2.x;
        try {
            // A null body is parsed as an empty string, which fails, lands in the catch and gives
            // the empty list.
            m_2 detail = (m_2) n_2.f(ModelsKt.getRumiJson().c(errorBody != null ? errorBody : "")).get("detail");
            y_2 detailObject = detail != null ? n_2.f(detail) : null;
            m_2 missing = detailObject != null ? (m_2) detailObject.get("missing") : null;
            e_2 documents = missing instanceof e_2 ? (e_2) missing : null;
            // An empty "missing" array counts as absent, so the "documents" array is tried next.
            if (documents != null && documents.x.isEmpty()) {
                documents = null;
            }
            if (documents == null) {
                m_2 listed = detailObject != null ? (m_2) detailObject.get("documents") : null;
                documents = listed instanceof e_2 ? (e_2) listed : null;
            }
            List slugs = null;
            if (documents != null) {
                ArrayList arrayList = new ArrayList(l_2.V(documents, 10));
                for (m_2 element : (List<m_2>) documents.x) {
                    arrayList.add(n_2.g(element).b());
                }
                slugs = k_2.u0(k_2.x0(arrayList));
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
                    if (!mapping.containsKey((String) slug)) {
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
        h_2 pair = mapping.get(slug);
        // An unknown slug falls back to itself as the title.
        return (pair == null || (str = (String) pair.x) == null) ? slug : str;
    }

    public final String url(String slug) {
        String str;
        h_2 pair = mapping.get(slug);
        // An unknown slug gives null. A known one gives the fixed legal base address followed by
        // its page name and ".html", so "terms" links to the offer page.
        if (pair == null || (str = (String) pair.y) == null) {
            return null;
        }
        return a1.m_2.k("https://velaserv.example/legal/", str, ".html");
    }
}
