/*
 * Converts a message string with placeholders, legacy ampersand codes, &#RRGGBB hex colors and
 * angle-bracket tags into a chat component. component scans left to right, keeping a pending text
 * buffer and the current style. Each time a code or tag changes the style, it flushes the buffer
 * as one styled literal child of an empty root. Opening formatting tags push the previous style
 * onto a stack that closing tags pop, and anything not recognised as a code or tag stays as
 * literal text.
 */
package dev.dravodor.text;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

public final class DravoDorText {
    /**
     * Case-insensitive match for a whole tag: either gradient with arguments, or a name made of
     * letters, digits, underscore, hash or colon. It is used as a last resort so that unknown but
     * well-formed tags are dropped rather than shown.
     */
    private static final Pattern STRIP_TAG_PATTERN = Pattern.compile("(?i)</?gradient(?::[^>]+)?>|</?[a-z_#0-9:]+>");

    private DravoDorText() {
    }

    public static MutableComponent component(String input, Map<String, String> placeholders) {
        // Placeholders are substituted first, so values inserted into the text are themselves
        // parsed for codes and tags.
        String formatted = applyPlaceholders(input, placeholders).replace("<br>", "\n");
        MutableComponent root = Component.empty();
        StringBuilder buffer = new StringBuilder();
        Deque<Style> styleStack = new ArrayDeque<>();
        Style currentStyle = Style.EMPTY;

        for (int index = 0; index < formatted.length(); ) {
            // Needs the two marker characters plus six hex digits; for example "&#FF0000Hi"
            // flushes pending text and renders Hi in red. If the digits don't parse, the '&' falls
            // through to the legacy-code check.
            if (formatted.startsWith("&#", index) && index + 8 <= formatted.length()) {
                Optional<Style> hexStyle = legacyHexStyle(formatted.substring(index + 2, index + 8));
                if (hexStyle.isPresent()) {
                    flushBuffer(root, buffer, currentStyle);
                    currentStyle = hexStyle.get();
                    index += 8;
                    continue;
                }
            }
            if (formatted.charAt(index) == '&' && index + 1 < formatted.length()) {
                // An unknown code letter returns null, so the '&' is kept as text and the next
                // character is read normally.
                Style nextStyle = applyLegacyCode(currentStyle, formatted.charAt(index + 1), styleStack);
                if (nextStyle != null) {
                    flushBuffer(root, buffer, currentStyle);
                    currentStyle = nextStyle;
                    index += 2;
                    continue;
                }
            }
            if (formatted.charAt(index) == '<') {
                int tagEnd = formatted.indexOf('>', index);
                // If there is no closing '>' or the tag is not recognised, only the '<' is copied
                // and scanning resumes at the next character.
                if (tagEnd != -1) {
                    String tag = formatted.substring(index + 1, tagEnd).trim();
                    Style nextStyle = applyTag(currentStyle, tag, styleStack);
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

        flushBuffer(root, buffer, currentStyle);
        return root;
    }

    /**
     * Returns plain text with all styling dropped, but with placeholders, <br> newlines and tag
     * removal still applied.
     */
    public static String format(String input, Map<String, String> placeholders) {
        return component(input, placeholders).getString();
    }

    /**
     * Keys are replaced literally, in the map's iteration order, so text inserted by one entry can
     * be replaced by a later entry. Null input becomes empty.
     */
    private static String applyPlaceholders(String input, Map<String, String> placeholders) {
        String formatted = input == null ? "" : input;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            formatted = formatted.replace(entry.getKey(), entry.getValue());
        }
        return formatted;
    }

    private static void flushBuffer(MutableComponent root, StringBuilder buffer, Style style) {
        if (buffer.isEmpty()) {
            return;
        }
        root.append(Component.literal(buffer.toString()).withStyle(style));
        buffer.setLength(0);
    }

    /**
     * Color codes start from an empty style, so "&l&cX" renders X red but not bold, while k, l, m,
     * n and o add to the current style. Only r touches the tag stack.
     */
    private static Style applyLegacyCode(Style currentStyle, char rawCode, Deque<Style> styleStack) {
        char code = Character.toLowerCase(rawCode);
        return switch (code) {
            case '0' -> legacyNamedStyle(ChatFormatting.BLACK);
            case '1' -> legacyNamedStyle(ChatFormatting.DARK_BLUE);
            case '2' -> legacyNamedStyle(ChatFormatting.DARK_GREEN);
            case '3' -> legacyNamedStyle(ChatFormatting.DARK_AQUA);
            case '4' -> legacyNamedStyle(ChatFormatting.DARK_RED);
            case '5' -> legacyNamedStyle(ChatFormatting.DARK_PURPLE);
            case '6' -> legacyNamedStyle(ChatFormatting.GOLD);
            case '7' -> legacyNamedStyle(ChatFormatting.GRAY);
            case '8' -> legacyNamedStyle(ChatFormatting.DARK_GRAY);
            case '9' -> legacyNamedStyle(ChatFormatting.BLUE);
            case 'a' -> legacyNamedStyle(ChatFormatting.GREEN);
            case 'b' -> legacyNamedStyle(ChatFormatting.AQUA);
            case 'c' -> legacyNamedStyle(ChatFormatting.RED);
            case 'd' -> legacyNamedStyle(ChatFormatting.LIGHT_PURPLE);
            case 'e' -> legacyNamedStyle(ChatFormatting.YELLOW);
            case 'f' -> legacyNamedStyle(ChatFormatting.WHITE);
            case 'k' -> currentStyle.withObfuscated(true);
            case 'l' -> currentStyle.withBold(true);
            case 'm' -> currentStyle.withStrikethrough(true);
            case 'n' -> currentStyle.withUnderlined(true);
            case 'o' -> currentStyle.withItalic(true);
            // After a reset, any later closing tags find an empty stack and fall back to an empty
            // style.
            case 'r' -> {
                styleStack.clear();
                yield Style.EMPTY;
            }
            default -> null;
        };
    }

    /**
     * A closing tag pops whatever was pushed last, not its matching opener: in "<b>A<i>B</b>C" the
     * </b> restores bold, so C is still bold. Color tags don't push, so closing a formatting tag
     * also undoes any color set inside it.
     */
    private static Style applyTag(Style currentStyle, String rawTag, Deque<Style> styleStack) {
        String tag = rawTag.toLowerCase(Locale.ROOT);
        // "<>" or "< >" returns null and so stays as literal text.
        if (tag.isBlank()) {
            return null;
        }
        return switch (tag) {
            case "reset" -> {
                styleStack.clear();
                yield Style.EMPTY;
            }
            case "b", "bold" -> {
                styleStack.push(currentStyle);
                yield currentStyle.withBold(true);
            }
            case "/b", "/bold" -> pop(styleStack);
            case "i", "italic" -> {
                styleStack.push(currentStyle);
                yield currentStyle.withItalic(true);
            }
            case "/i", "/italic" -> pop(styleStack);
            case "u", "underlined" -> {
                styleStack.push(currentStyle);
                yield currentStyle.withUnderlined(true);
            }
            case "/u", "/underlined" -> pop(styleStack);
            case "st", "strikethrough" -> {
                styleStack.push(currentStyle);
                yield currentStyle.withStrikethrough(true);
            }
            case "/st", "/strikethrough" -> pop(styleStack);
            case "obf", "obfuscated" -> {
                styleStack.push(currentStyle);
                yield currentStyle.withObfuscated(true);
            }
            case "/obf", "/obfuscated" -> pop(styleStack);
            case "/gradient" -> pop(styleStack);
            default -> {
                // Only the first color is applied, to the whole span; "<gradient:#ff0000:#0000ff>"
                // gives red text. A malformed gradient still pushes and returns the current style,
                // so the tag is consumed and its closing tag stays balanced.
                if (tag.startsWith("gradient:")) {
                    styleStack.push(currentStyle);
                    String[] parts = tag.substring("gradient:".length()).split(":");
                    if (parts.length == 2) {
                        Optional<TextColor> startColor = parseHexColor(parts[0]);
                        if (startColor.isPresent()) {
                            yield currentStyle.withColor(startColor.get());
                        }
                    }
                    yield currentStyle;
                }
                if (tag.startsWith("#")) {
                    // An invalid hex tag such as <#12> returns null and stays as text instead of
                    // being dropped.
                    yield parseHexColor(tag).map(currentStyle::withColor).orElse(null);
                }
                // A closing color tag such as </red> matches the strip pattern and returns the
                // current style, so it is removed without changing the color. A tag containing a
                // space, such as <a b>, fails the pattern and stays as text.
                yield namedTagColor(tag)
                    .map(currentStyle::withColor)
                    .orElseGet(() -> STRIP_TAG_PATTERN.matcher("<" + rawTag + ">").matches() ? currentStyle : null);
            }
        };
    }

    private static Style pop(Deque<Style> styleStack) {
        // An unmatched closing tag clears all formatting instead of failing.
        return styleStack.isEmpty() ? Style.EMPTY : styleStack.pop();
    }

    private static Style legacyNamedStyle(ChatFormatting formatting) {
        return Style.EMPTY.withColor(TextColor.fromLegacyFormat(formatting));
    }

    /**
     * Like the legacy color codes, a hex code starts from an empty style and drops any bold or
     * other formatting in effect.
     */
    private static Optional<Style> legacyHexStyle(String hex) {
        return parseHexColor("#" + hex).map(color -> Style.EMPTY.withColor(color));
    }

    private static Optional<TextColor> parseHexColor(String hex) {
        // Accepts an optional leading '#' and requires exactly six remaining characters, parsed as
        // base 16. Anything that fails gives empty.
        String normalized = hex.startsWith("#") ? hex.substring(1) : hex;
        if (normalized.length() != 6) {
            return Optional.empty();
        }
        try {
            return Optional.of(TextColor.fromRgb(Integer.parseInt(normalized, 16)));
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
    }

    private static Optional<TextColor> namedTagColor(String tag) {
        // Fixed RGB values for the sixteen named chat colors. Unknown names give empty so the
        // caller can try its fallbacks.
        return switch (tag) {
            case "black" -> Optional.of(TextColor.fromRgb(0x000000));
            case "dark_blue" -> Optional.of(TextColor.fromRgb(0x0000AA));
            case "dark_green" -> Optional.of(TextColor.fromRgb(0x00AA00));
            case "dark_aqua" -> Optional.of(TextColor.fromRgb(0x00AAAA));
            case "dark_red" -> Optional.of(TextColor.fromRgb(0xAA0000));
            case "dark_purple" -> Optional.of(TextColor.fromRgb(0xAA00AA));
            case "gold" -> Optional.of(TextColor.fromRgb(0xFFAA00));
            case "gray" -> Optional.of(TextColor.fromRgb(0xAAAAAA));
            case "dark_gray" -> Optional.of(TextColor.fromRgb(0x555555));
            case "blue" -> Optional.of(TextColor.fromRgb(0x5555FF));
            case "green" -> Optional.of(TextColor.fromRgb(0x55FF55));
            case "aqua" -> Optional.of(TextColor.fromRgb(0x55FFFF));
            case "red" -> Optional.of(TextColor.fromRgb(0xFF5555));
            case "light_purple" -> Optional.of(TextColor.fromRgb(0xFF55FF));
            case "yellow" -> Optional.of(TextColor.fromRgb(0xFFFF55));
            case "white" -> Optional.of(TextColor.fromRgb(0xFFFFFF));
            default -> Optional.empty();
        };
    }
}
