/*
 * Turns a message string into a styled component. Placeholders are replaced first, then <br>
 * becomes a newline. A single left-to-right scan then reads &#RRGGBB hex codes, &x legacy codes
 * and <tag> markup. Plain characters collect in a buffer, which is appended to the root as a
 * styled segment each time the style changes. Formatting and gradient tags push the previous style
 * onto a stack, and closing tags pop it. Reset codes clear the stack. Sequences that are not
 * recognised stay in the text literally.
 */
package dev.dravodor.text;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5250;
import net.minecraft.class_5251;

public final class DravoDorText {
    /**
     * Decides only whether an unrecognised tag is dropped or kept as text. It matches gradient
     * tags with any arguments, or a tag of letters, digits, _, # and : with an optional leading
     * slash, case-insensitively. For example, <hover> matches, but <a b> does not because of the
     * space.
     */
    private static final Pattern STRIP_TAG_PATTERN = Pattern.compile("(?i)</?gradient(?::[^>]+)?>|</?[a-z_#0-9:]+>");

    private DravoDorText() {
    }

    /**
     * The hex check runs before the single & check so that &#RRGGBB is read as one colour. For
     * example, "&#FF0000hi" switches to that colour and skips 8 characters, then buffers "hi".
     * Each branch flushes the buffer before changing style, so earlier text keeps its old style.
     */
    public static class_5250 component(String input, Map<String, String> placeholders) {
        String formatted = applyPlaceholders(input, placeholders).replace("<br>", "\n");
        class_5250 root = class_2561.method_43473();
        StringBuilder buffer = new StringBuilder();
        Deque<class_2583> styleStack = new ArrayDeque<>();
        class_2583 currentStyle = class_2583.field_24360;

        for (int index = 0; index < formatted.length(); ) {
            // Needs all six characters after &#. If they are not valid hex, the & falls through;
            // '#' is not a legacy code either, so the & is kept as text.
            if (formatted.startsWith("&#", index) && index + 8 <= formatted.length()) {
                Optional<class_2583> hexStyle = legacyHexStyle(formatted.substring(index + 2, index + 8));
                if (hexStyle.isPresent()) {
                    flushBuffer(root, buffer, currentStyle);
                    currentStyle = hexStyle.get();
                    index += 8;
                    continue;
                }
            }

            // A trailing & with nothing after it, or & followed by a character that is not a code,
            // is appended literally.
            if (formatted.charAt(index) == '&' && index + 1 < formatted.length()) {
                class_2583 nextStyle = applyLegacyCode(currentStyle, formatted.charAt(index + 1), styleStack);
                if (nextStyle != null) {
                    flushBuffer(root, buffer, currentStyle);
                    currentStyle = nextStyle;
                    index += 2;
                    continue;
                }
            }

            if (formatted.charAt(index) == '<') {
                // Uses the first '>' after '<'. If the tag is rejected, only the '<' is buffered,
                // and scanning resumes at the next character.
                int tagEnd = formatted.indexOf('>', index);
                if (tagEnd != -1) {
                    String tag = formatted.substring(index + 1, tagEnd).trim();
                    class_2583 nextStyle = applyTag(currentStyle, tag, styleStack);
                    if (nextStyle != null) {
                        flushBuffer(root, buffer, currentStyle);
                        currentStyle = nextStyle;
                        index = tagEnd + 1;
                        continue;
                    }
                }
            }

            buffer.append(formatted.charAt(index));
            index++;
        }

        // Text after the last style change is still in the buffer at this point.
        flushBuffer(root, buffer, currentStyle);
        return root;
    }

    /**
     * Returns the getString result of the built component, after the same parsing and placeholder
     * steps.
     */
    public static String format(String input, Map<String, String> placeholders) {
        return component(input, placeholders).getString();
    }

    /**
     * Null input becomes "". Keys are replaced as literal text in the map's iteration order, so a
     * value that contains another key may or may not be replaced again. Values are inserted before
     * parsing, so any codes or tags inside them take effect.
     */
    private static String applyPlaceholders(String input, Map<String, String> placeholders) {
        String formatted = input == null ? "" : input;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            formatted = formatted.replace(entry.getKey(), entry.getValue());
        }
        return formatted;
    }

    private static void flushBuffer(class_5250 root, StringBuilder buffer, class_2583 style) {
        // Skipping an empty buffer avoids empty segments when two style changes are adjacent.
        if (buffer.isEmpty()) {
            return;
        }

        root.method_10852(class_2561.method_43470(buffer.toString()).method_27696(style));
        buffer.setLength(0);
    }

    /**
     * Returns null for characters that are not codes, which tells component to keep the & as text.
     * The sixteen colour codes build a fresh style with only a colour and do not use the stack. So
     * in "&lA&cB", B is coloured but not bold. k, l, m, n and o add to the current style. r clears
     * the stack.
     */
    private static class_2583 applyLegacyCode(class_2583 currentStyle, char rawCode, Deque<class_2583> styleStack) {
        char code = Character.toLowerCase(rawCode);
        return switch (code) {
            case '0' -> legacyNamedStyle(class_124.field_1074);
            case '1' -> legacyNamedStyle(class_124.field_1058);
            case '2' -> legacyNamedStyle(class_124.field_1077);
            case '3' -> legacyNamedStyle(class_124.field_1062);
            case '4' -> legacyNamedStyle(class_124.field_1079);
            case '5' -> legacyNamedStyle(class_124.field_1064);
            case '6' -> legacyNamedStyle(class_124.field_1065);
            case '7' -> legacyNamedStyle(class_124.field_1080);
            case '8' -> legacyNamedStyle(class_124.field_1063);
            case '9' -> legacyNamedStyle(class_124.field_1078);
            case 'a' -> legacyNamedStyle(class_124.field_1060);
            case 'b' -> legacyNamedStyle(class_124.field_1075);
            case 'c' -> legacyNamedStyle(class_124.field_1061);
            case 'd' -> legacyNamedStyle(class_124.field_1076);
            case 'e' -> legacyNamedStyle(class_124.field_1054);
            case 'f' -> legacyNamedStyle(class_124.field_1068);
            case 'k' -> currentStyle.method_36141(true);
            case 'l' -> currentStyle.method_10982(true);
            case 'm' -> currentStyle.method_36140(true);
            case 'n' -> currentStyle.method_30938(true);
            case 'o' -> currentStyle.method_10978(true);
            case 'r' -> {
                styleStack.clear();
                yield class_2583.field_24360;
            }
            default -> null;
        };
    }

    /**
     * The tag is lower-cased with Locale.ROOT, and a blank tag like <> returns null so it stays
     * literal. Every closing tag pops the most recent push, whichever tag made it, and an empty
     * stack yields field_24360. Named and #rrggbb colour tags change the colour without pushing,
     * so their closing forms, such as </red>, match STRIP_TAG_PATTERN and are dropped without
     * changing style.
     */
    private static class_2583 applyTag(class_2583 currentStyle, String rawTag, Deque<class_2583> styleStack) {
        String tag = rawTag.toLowerCase(Locale.ROOT);
        if (tag.isBlank()) {
            return null;
        }

        return switch (tag) {
            case "reset" -> {
                styleStack.clear();
                yield class_2583.field_24360;
            }
            case "b", "bold" -> {
                styleStack.push(currentStyle);
                yield currentStyle.method_10982(true);
            }
            case "i", "italic" -> {
                styleStack.push(currentStyle);
                yield currentStyle.method_10978(true);
            }
            case "u", "underlined" -> {
                styleStack.push(currentStyle);
                yield currentStyle.method_30938(true);
            }
            case "st", "strikethrough" -> {
                styleStack.push(currentStyle);
                yield currentStyle.method_36140(true);
            }
            case "obf", "obfuscated" -> {
                styleStack.push(currentStyle);
                yield currentStyle.method_36141(true);
            }
            case "/b", "/bold", "/i", "/italic", "/u", "/underlined", "/st", "/strikethrough", "/obf", "/obfuscated" -> styleStack.isEmpty()
                ? class_2583.field_24360
                : styleStack.pop();
            case "/gradient" -> styleStack.isEmpty() ? class_2583.field_24360 : styleStack.pop();
            default -> {
                if (tag.startsWith("gradient:")) {
                    // The push happens before validation, so even a malformed gradient has an
                    // entry for </gradient> to pop.
                    styleStack.push(currentStyle);
                    String[] parts = tag.substring("gradient:".length()).split(":");
                    // Exactly two colours are required, and only the first is applied. For
                    // example, <gradient:#ff0000:#0000ff> sets #ff0000. Three colours, or a bad
                    // first colour, leave the style unchanged.
                    if (parts.length == 2) {
                        Optional<class_5251> startColor = parseHexColor(parts[0]);
                        if (startColor.isPresent()) {
                            yield currentStyle.method_27703(startColor.get());
                        }
                    }
                    yield currentStyle;
                }
                if (tag.startsWith("#")) {
                    // An invalid hex tag returns null, so the whole tag stays as visible text.
                    yield parseHexColor(tag).map(currentStyle::method_27703).orElse(null);
                }
                yield namedTagColor(tag)
                    .map(currentStyle::method_27703)
                    .orElseGet(() -> STRIP_TAG_PATTERN.matcher("<" + rawTag + ">").matches() ? currentStyle : null);
            }
        };
    }

    private static class_2583 legacyNamedStyle(class_124 formatting) {
        // Starts from field_24360, so any earlier bold, italic or other formatting is dropped when
        // a legacy colour code applies.
        return class_2583.field_24360.method_27703(class_5251.method_27718(formatting));
    }

    private static Optional<class_2583> legacyHexStyle(String hex) {
        return parseHexColor("#" + hex).map(color -> class_2583.field_24360.method_27703(color));
    }

    /**
     * Accepts an optional leading '#' followed by exactly six characters parsed as base 16. For
     * example, "#12ab" is too short, and "ff00zz" throws NumberFormatException; both give empty.
     */
    private static Optional<class_5251> parseHexColor(String hex) {
        String normalized = hex.startsWith("#") ? hex.substring(1) : hex;
        if (normalized.length() != 6) {
            return Optional.empty();
        }

        try {
            return Optional.of(class_5251.method_27717(Integer.parseInt(normalized, 16)));
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
    }

    private static Optional<class_5251> namedTagColor(String tag) {
        // The names are matched exactly, since applyTag has already lower-cased the tag. Anything
        // else is empty, and applyTag then falls back to STRIP_TAG_PATTERN.
        return switch (tag) {
            case "black" -> Optional.of(class_5251.method_27717(0x000000));
            case "dark_blue" -> Optional.of(class_5251.method_27717(0x0000AA));
            case "dark_green" -> Optional.of(class_5251.method_27717(0x00AA00));
            case "dark_aqua" -> Optional.of(class_5251.method_27717(0x00AAAA));
            case "dark_red" -> Optional.of(class_5251.method_27717(0xAA0000));
            case "dark_purple" -> Optional.of(class_5251.method_27717(0xAA00AA));
            case "gold" -> Optional.of(class_5251.method_27717(0xFFAA00));
            case "gray" -> Optional.of(class_5251.method_27717(0xAAAAAA));
            case "dark_gray" -> Optional.of(class_5251.method_27717(0x555555));
            case "blue" -> Optional.of(class_5251.method_27717(0x5555FF));
            case "green" -> Optional.of(class_5251.method_27717(0x55FF55));
            case "aqua" -> Optional.of(class_5251.method_27717(0x55FFFF));
            case "red" -> Optional.of(class_5251.method_27717(0xFF5555));
            case "light_purple" -> Optional.of(class_5251.method_27717(0xFF55FF));
            case "yellow" -> Optional.of(class_5251.method_27717(0xFFFF55));
            case "white" -> Optional.of(class_5251.method_27717(0xFFFFFF));
            default -> Optional.empty();
        };
    }
}
