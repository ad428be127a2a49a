package net.quaneria.friendlyenderman.entity;

import com.mojang.serialization.Codec;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;

import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/** Player names and pronouns as Endermen use them in speech.
 *  Stores a call name, a nickname and a pronoun choice per player, and fills "{token}" placeholders
 *  in text with the player's pronoun forms. */
public final class Pronouns {
    private Pronouns() {}

    public static final int THEY = 0;
    public static final int SHE = 1;
    public static final int HE = 2;
    /** custom subject/object forms */
    public static final int CUSTOM = 3;
    /**
     * Indexed by THEY, SHE and HE. CUSTOM has no entry.
     */
    public static final String[] NAMES = { "they/them", "she/her", "he/him" };

    /** Overworld days after which every Enderman knows the player. */
    public static final long KNOWN_AFTER_DAYS = 30;

    private static final class Names {
        /**
         * Holder classes: each attachment is created when its class is first used, which
         * register() forces at startup. copyOnDeath keeps it through respawn.
         */
        static final AttachmentType<String> NAME = AttachmentRegistry.create(
                Identifier.fromNamespaceAndPath("friendlyenderman", "call_name"),
                b -> b.persistent(Codec.STRING).copyOnDeath());
    }

    /** The name the player chose, or the profile name if none. */
    public static String name(Player player) {
        String n = player.getAttached(Names.NAME);
        return n == null || n.isBlank() ? player.getGameProfile().name() : n;
    }

    public static boolean hasName(Player player) {
        String n = player.getAttached(Names.NAME);
        return n != null && !n.isBlank();
    }

    public static void setName(Player player, String name) {
        player.setAttached(Names.NAME, cleanName(name));
    }

    /** Keeps letters, digits, spaces and ' - . _ (at most 32), trims and collapses repeated spaces. */
    public static String cleanName(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            // The 32-character cap counts kept characters before trimming, so leading spaces use
            // up room.
            if ((Character.isLetterOrDigit(c) || c == ' ' || c == '\'' || c == '-' || c == '.' || c == '_') && b.length() < 32) {
                b.append(c);
            }
        }
        // For example, "  Ana   Bee! " becomes "Ana Bee".
        return b.toString().trim().replaceAll(" {2,}", " ");
    }

    private static final class Nicks {
        static final AttachmentType<String> NICK = AttachmentRegistry.create(
                Identifier.fromNamespaceAndPath("friendlyenderman", "nickname"),
                b -> b.persistent(Codec.STRING).copyOnDeath());
        static final AttachmentType<Boolean> ANNOUNCED = AttachmentRegistry.create(
                Identifier.fromNamespaceAndPath("friendlyenderman", "name_known_announced"),
                b -> b.persistent(Codec.BOOL).copyOnDeath());
    }

    /** Nickname if one was given, otherwise the name. */
    public static String nick(Player player) {
        String n = player.getAttached(Nicks.NICK);
        return n == null || n.isBlank() ? name(player) : n;
    }

    public static void setNick(Player player, String nick) {
        player.setAttached(Nicks.NICK, cleanName(nick));
    }

    /** Whether knowing the player's name has already been announced. */
    public static boolean announced(Player player) {
        return Boolean.TRUE.equals(player.getAttached(Nicks.ANNOUNCED));
    }

    public static void setAnnounced(Player player) {
        player.setAttached(Nicks.ANNOUNCED, true);
    }

    /** True after KNOWN_AFTER_DAYS overworld days, or if the player has killed the dragon. */
    public static boolean famous(ServerLevel level, Player player) {
        // Clock time divided by 24000 gives whole days. For example, 720000 ticks is 30 days and
        // counts as known.
        if (level.getOverworldClockTime() / 24000L >= KNOWN_AFTER_DAYS) {
            return true;
        }
        // A player who is not a server player only becomes known through the day count.
        if (player instanceof ServerPlayer sp && level.getServer() != null) {
            AdvancementHolder adv =
                    level.getServer().getAdvancements().get(Identifier.withDefaultNamespace("end/kill_dragon"));
            return adv != null && sp.getAdvancements().getOrStartProgress(adv).isDone();
        }
        return false;
    }

    /** Whether this Enderman knows the player: its owner, an old friend, or a famous player. */
    public static boolean knows(ServerLevel level, EnderMan e, Player player) {
        if (e instanceof FEnderman f && f.isTame() && f.isOwnedBy(player)) return true;
        return WildTalkManager.isOldFriend(e) || famous(level, player);
    }

    /** Replaces references to "the human" with the given name:
     *  - "the human's" -> "<name>'s"
     *  - "the/that/this/our human" -> "<name>"
     *  - "Human" at the start or after ". ", "! ", "? ", ", " and before punctuation -> "<name>"
     *  - ", human" before punctuation -> ", <name>" */
    public static String nameTheHuman(String text, String marked) {
        // Quoting keeps a "$" or "\" in the name literal in the replacements.
        String nm = Matcher.quoteReplacement(marked);
        String t = text.replaceAll("\\b[Tt]he human's\\b", nm + "'s");
        // (?!s) leaves plurals such as "the humans" alone.
        t = t.replaceAll("\\b([Tt]he|[Tt]hat|[Tt]his|[Oo]ur) human\\b(?!s)", nm);
        // For example, "Human! Hi. human?" becomes "<name>! Hi. <name>?". A bare "human" in the
        // middle of a sentence stays as it is.
        t = t.replaceAll("(?<=[,.!?] |^)[Hh]uman(?=[!?.,])", nm);
        t = t.replaceAll(", human(?=[!?.,])", ", " + nm);
        return t;
    }

    private static final class Store {
        static final AttachmentType<String> PRONOUNS = AttachmentRegistry.create(
                Identifier.fromNamespaceAndPath("friendlyenderman", "pronoun_set"),
                b -> b.persistent(Codec.STRING).copyOnDeath());
    }

    /** Each token with its they, she and he forms. */
    private static final String[][] TOKENS = {
            { "{they}", "they", "she", "he" },
            { "{They}", "They", "She", "He" },
            { "{them}", "them", "her", "him" },
            { "{Them}", "Them", "Her", "Him" },
            { "{their}", "their", "her", "his" },
            { "{Their}", "Their", "Her", "His" },
            { "{theirs}", "theirs", "hers", "his" },
            { "{themself}", "themself", "herself", "himself" },
            { "{they're}", "they're", "she's", "he's" },
            { "{They're}", "They're", "She's", "He's" },
            { "{isn't}", "aren't", "isn't", "isn't" },
            { "{wasn't}", "weren't", "wasn't", "wasn't" },
            { "{hasn't}", "haven't", "hasn't", "hasn't" },
            { "{doesn't}", "don't", "doesn't", "doesn't" },
            { "{they've}", "they've", "she's", "he's" },
            { "{They've}", "They've", "She's", "He's" },
            { "{Isn't}", "Aren't", "Isn't", "Isn't" },
            { "{Doesn't}", "Don't", "Doesn't", "Doesn't" },
            { "{Is}", "Are", "Is", "Is" }, { "{Was}", "Were", "Was", "Was" },
            { "{Has}", "Have", "Has", "Has" }, { "{Does}", "Do", "Does", "Does" },
            { "{is}", "are", "is", "is" }, { "{was}", "were", "was", "was" },
            { "{has}", "have", "has", "has" }, { "{does}", "do", "does", "does" },
            { "{ies}", "y", "ies", "ies" }, { "{es}", "", "es", "es" }, { "{s}", "", "s", "s" },
    };

    public static void register() {
        // Touching one field from each holder makes its attachments register. Nicks.NICK also
        // loads ANNOUNCED.
        Objects.requireNonNull(Store.PRONOUNS);
        Objects.requireNonNull(Names.NAME);
        Objects.requireNonNull(Nicks.NICK);
    }

    public record Spec(int kind, String subject, String object) {
        /** "They/Them" */
        public static final Spec DEFAULT = new Spec(THEY, "", "");

        /** Parses "kind" or "3|subject|object"; anything unreadable gives the default. */
        public static Spec parse(@Nullable String s) {
            if (s == null || s.isEmpty()) return DEFAULT;
            // The -1 keeps empty trailing fields. So "3|xe|" fails the custom check, and 3 is
            // clamped to HE. Negative kinds become THEY.
            String[] p = s.split("\\|", -1);
            try {
                int k = Integer.parseInt(p[0]);
                /** custom needs both forms; otherwise the kind is clamped to a built-in set. */
                if (k == CUSTOM && p.length >= 3 && !p[1].isBlank() && !p[2].isBlank()) {
                    return new Spec(CUSTOM, clean(p[1]), clean(p[2]));
                }
                return new Spec(Math.max(0, Math.min(HE, k)), "", "");
            } catch (NumberFormatException e) {
                return DEFAULT;
            }
        }

        public String encode() {
            // Round-trips with parse. Cleaned forms hold only letters, ' and -, so they never
            // contain "|".
            return kind == CUSTOM ? CUSTOM + "|" + subject + "|" + object : String.valueOf(kind);
        }

        /** e.g. "He/Him", or the capitalized custom forms */
        public String label() {
            return kind == CUSTOM ? cap(subject) + "/" + cap(object) : LABELS[kind];
        }
    }

    /** Display labels of the built-in sets */
    public static final String[] LABELS = { "They/Them", "She/Her", "He/Him" };
    public static String clean(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.trim().toLowerCase(Locale.ROOT).toCharArray()) {
            // Lowercased first, then at most 12 kept characters.
            if ((Character.isLetter(c) || c == '\'' || c == '-') && b.length() < 12) b.append(c);
        }
        return b.toString();
    }
    private static String cap(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    public static Spec of(@Nullable Player player) {
        if (player == null) return Spec.DEFAULT;
        return Spec.parse(player.getAttached(Store.PRONOUNS));
    }

    public static void set(Player player, Spec spec) {
        player.setAttached(Store.PRONOUNS, spec.encode());
    }

    /** No player means the default set. */
    public static String fill(String text, @Nullable Player player) {
        return fill(text, of(player));
    }

    /** A built-in kind only, without custom forms. */
    public static String fill(String text, int pronouns) {
        return fill(text, new Spec(pronouns, "", ""));
    }

    public static String fill(String text, Spec spec) {
        // Text without any "{" is returned untouched.
        if (text.indexOf('{') < 0) return text;
        boolean custom = spec.kind() == CUSTOM;
        // Column 1 is they, 2 is she, 3 is he. A built-in kind k uses column 1+k, clamped. Custom
        // uses the singular "she" column for verbs.
        int col = custom ? 2 : 1 + Math.max(0, Math.min(HE, spec.kind()));
        String su = spec.subject(), ob = spec.object();
        for (String[] t : TOKENS) {
            // Only tokens present are replaced. No replacement contains braces, so nothing is
            // expanded twice.
            if (text.contains(t[0])) {
                /** custom sets build the pronoun forms from subject and object; verbs use the "she" column. */
                String v = t[col];
                if (custom) {
                    v = switch (t[0]) {
                        case "{they}" -> su;
                        case "{They}" -> cap(su);
                        case "{them}" -> ob;
                        case "{Them}" -> cap(ob);
                        // For example, the object "xem" gives "xems".
                        case "{their}", "{theirs}" -> ob + "s";
                        case "{Their}" -> cap(ob) + "s";
                        case "{themself}" -> ob + "self";
                        case "{they're}", "{they've}" -> su + "'s";
                        case "{They're}", "{They've}" -> cap(su) + "'s";
                        default -> v;
                    };
                }
                text = text.replace(t[0], v);
            }
        }
        return text;
    }
}
