package com.solrator.identityGuard.mobile.sdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The keys under which a localized value is looked up, most specific first: "fr_CA", "fr", then the fallback.
 */
class LocaleIterator implements Iterator<String> {
    private final List<String> keys = new ArrayList<>();
    private int next = 0;

    LocaleIterator(Locale locale, String fallback) {
        if (!locale.getCountry().isEmpty()) {
            keys.add(locale.getLanguage() + "_" + locale.getCountry());
        }
        if (!locale.getLanguage().isEmpty()) {
            keys.add(locale.getLanguage());
        }
        keys.add(fallback);
    }

    @Override
    public boolean hasNext() {
        return next < keys.size();
    }

    @Override
    public String next() {
        return keys.get(next++);
    }
}
