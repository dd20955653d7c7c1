// Stand-in for Minecraft's TranslatableContents: a translation key with arguments, resolved through Language.
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;

public record TranslatableContents(String key, String fallback, Object[] args) implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public String text() {
        String format = Language.getInstance().getOrDefault(key, fallback == null ? key : fallback);
        Matcher matcher = FORMAT.matcher(format);
        StringBuilder builder = new StringBuilder();
        int next = 0;
        int last = 0;
        while (matcher.find()) {
            builder.append(format, last, matcher.start());
            last = matcher.end();
            if ("%".equals(matcher.group(2))) {
                builder.append('%');
                continue;
            }
            int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
            // An argument index out of range is skipped here and any letter counts as a
            // conversion; Minecraft's TranslatableContents rejects both and shows the whole format
            // string as plain text instead.
            if (index >= 0 && index < args.length) {
                Object arg = args[index];
                builder.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
            }
        }
        builder.append(format.substring(last));
        return builder.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TranslatableContents translatable && translatable.key.equals(key)
                && java.util.Objects.equals(translatable.fallback, fallback) && Arrays.equals(translatable.args, args);
    }

    @Override
    public int hashCode() {
        return key.hashCode() * 31 + Arrays.hashCode(args);
    }
}
