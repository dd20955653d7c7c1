// Stand-in for Minecraft's Language: the en_us translations read from every assets/*/lang/en_us.json on the class path.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class Language {
    private static Language instance;
    private final Map<String, String> entries;

    private Language(Map<String, String> entries) {
        this.entries = entries;
    }

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language(loadDefault());
        return instance;
    }

    private static Map<String, String> loadDefault() {
        Map<String, String> entries = new HashMap<>();
        try {
            ClassLoader loader = Language.class.getClassLoader();
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                // Roots inside jars are skipped, unlike Minecraft, which reads its own en_us.json
                // from the game jar.
                if (!"file".equals(root.getProtocol())) continue;
                java.io.File[] namespaces = new java.io.File(root.toURI()).listFiles();
                if (namespaces == null) continue;
                for (java.io.File namespace : namespaces) {
                    java.io.File lang = new java.io.File(namespace, "lang/en_us.json");
                    if (!lang.isFile()) continue;
                    try (Reader reader = new InputStreamReader(new java.io.FileInputStream(lang), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        // Values are kept as written; Minecraft's loader also rewrites %d and %f
                        // codes to %s.
                        json.entrySet().forEach(entry -> entries.put(entry.getKey(), entry.getValue().getAsString()));
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Could not read the language files", e);
        }
        return entries;
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return entries.getOrDefault(key, fallback);
    }

    public boolean has(String key) {
        return entries.containsKey(key);
    }
}
