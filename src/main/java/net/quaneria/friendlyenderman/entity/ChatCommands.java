package net.quaneria.friendlyenderman.entity;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Pure text → command parsing.
 *
 * Triggers are normal words; the first matching rule wins.
 */
public final class ChatCommands {
    public enum Cmd {
        LEAVE_IT, ATTACK, TALK_AGAIN, QUIET, GO_HOME, WHATS_THAT, WANDER,
        LOOK, STAY, SIT, GUARD, COME,
        HOW_ARE_YOU, PRAISE, LOVE, GOOD_NIGHT, GOOD_MORNING, BYE,
    }

    // Word options are alternation groups of verbs/phrases, matched as whole
    // words only: a letter, digit or apostrophe on either side blocks the
    // match (so "sit" doesn't fire inside "visit"), while spaces, hyphens
    // and other punctuation count as separators.

    /** Greetings, matched anywhere in free text. */
    private static final Pattern HEY = Pattern.compile(
            "(?iu)(^|[^\\p{L}\\p{N}])(hey|hi|oi|yo)($|[^\\p{L}\\p{N}])");

    private ChatCommands() {}

    private record Rule(Cmd cmd, Pattern pattern) {}

    /**
     * Order matters because parse returns the first rule that matches anywhere in the text.
     * LEAVE_IT precedes ATTACK, so "attack, no, call it off" cancels. QUIET precedes STAY, so
     * "stop talking" is not read as "stop".
     */
    private static final List<Rule> RULES = List.of(
            rule(Cmd.LEAVE_IT, "leave it|let it go|stand down|back off|let it live|call it off"),
            rule(Cmd.ATTACK, "attack|get it|get him|get her|get them|kill it|sic|sick 'em|fight it"),
            rule(Cmd.TALK_AGAIN, "you can talk|talk again|speak again|you may speak|you can speak"),
            rule(Cmd.QUIET, "shh+|hush|be quiet|quiet|stop talking|silence|zip it"),
            rule(Cmd.GO_HOME, "go home|head home|go back home|go to bed|go to my bed"),
            rule(Cmd.WHATS_THAT, "what'?s that|what is that|what'?s this|what is this|what'?s that thing"),
            rule(Cmd.WANDER, "wander|explore|look around|free time|go play|have fun"),
            rule(Cmd.LOOK, "look at me|look here|eyes on me|over here"),
            rule(Cmd.STAY, "stay|wait|stop|hold on|don'?t move|freeze|stay there|stay here"),
            rule(Cmd.SIT, "sit|sit down|rest|take a seat"),
            rule(Cmd.GUARD, "guard|keep watch|protect|watch this|watch here|watch the"),
            rule(Cmd.COME, "come|come here|follow|follow me|with me|let'?s go|this way|heel"),
            rule(Cmd.HOW_ARE_YOU, "how are you|how r u|you okay|you ok|are you okay|are you ok|how do you feel|how'?s it going|how are you doing"),
            rule(Cmd.PRAISE, "good girl|good boy|thank you|thanks|thx|well done|good job|nice work|nice one"),
            rule(Cmd.LOVE, "i love you|i luv you|i luv u|love you|ily"),
            rule(Cmd.GOOD_NIGHT, "good ?night|nighty night|night night|sleep well|gn"),
            rule(Cmd.GOOD_MORNING, "good ?morning|morning|gm"),
            rule(Cmd.BYE, "bye|goodbye|good bye|see you|see ya|cya|brb|be right back|later|gotta go")
    );

    private static Rule rule(Cmd cmd, String words) {
        // The whole alternation sits inside one group, so every option gets the word-boundary
        // check, not just the first and last. "Sit!" matches; "visit" does not.
        return new Rule(cmd, Pattern.compile("(?iu)(^|[^\\p{L}\\p{N}'])(" + words + ")($|[^\\p{L}\\p{N}'])"));
    }

    /** Parses a bare command phrase; null when no word matches. */
    public static Cmd parse(String text) {
        // Text must not be null, since Pattern.matcher throws on it.
        for (Rule r : RULES) {
            if (r.pattern().matcher(text).find()) return r.cmd();
        }
        return null;
    }

    /** True when the player said hi/hey/oi/yo (a free-text greeting). */
    public static boolean saysHey(String text) {
        // Unlike the rules, an apostrophe counts as a separator here, so "hey's" still matches.
        return HEY.matcher(text).find();
    }
}
