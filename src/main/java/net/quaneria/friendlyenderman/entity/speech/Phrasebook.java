/*
 * Builds a written book from the course situation's lines. The book opens with an intro page, then
 * holds every "meaning is [[word]]." pair the pattern finds, five to a page, each under its course
 * number with the word typeset in her script. `create` builds the item and `give` hands a fresh
 * copy to a player and logs it. If the course situation is missing, the book holds only the intro,
 * which reports zero courses.
 */
package net.quaneria.friendlyenderman.entity.speech;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.quaneria.friendlyenderman.FriendlyEnderman;
import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;

/**
 * Endrina's phrasebook: every word from her language course, each with its meaning, written out
 * in her script.
 */
public final class Phrasebook {

    public static final String TITLE = "Endrina's Phrasebook";
    public static final String AUTHOR = "Endrina";

    private static final String COURSE = "language_lesson";

    /** A meaning and its word, as a course line gives them: "meaning is [[word]]." */
    private static final Pattern WORD = Pattern.compile("(.+?) is \\[\\[(.+?)\\]\\]\\.\\s*");

    /** Words on one page. */
    private static final int WORDS_PER_PAGE = 5;

    private Phrasebook() {}

    public static ItemStack create(String playerName) {
        List<Filterable<Component>> pages = new ArrayList<>();

        Situations.Situation course = Situations.get(COURSE);
        // This counts course lines, not words, so a line that defines two words still counts as
        // one course.
        int courses = course == null ? 0 : course.lines().size();

        Component intro =
                Component.literal("For " + playerName + ".\n\n").append(
                Component.literal("Every word I taught you, all " + courses + " courses. "
                        + "Now you can read me.\n\nDon't lose it, ok?")
                        .withStyle(ChatFormatting.DARK_PURPLE))
                .append(Component.literal("\n\n- " + AUTHOR));
        pages.add(Filterable.passThrough(intro));

        if (course != null) {
            // Several words to a page, each under the number of its course and its meaning.
            MutableComponent open = Component.empty();
            int onPage = 0;
            for (int n = 0; n < course.lines().size(); n++) {
                Matcher word = WORD.matcher(course.lines().get(n).text());
                // `find` walks every match in the line, and the lazy groups stop at the nearest "
                // is [[" and "]]." pair. Text in a line that does not fit the pattern is skipped.
                while (word.find()) {
                    // A page is flushed only when another word needs room, so 10 words give the
                    // intro plus two full pages and no empty page.
                    if (onPage == WORDS_PER_PAGE) {
                        pages.add(Filterable.passThrough(open));
                        open = Component.empty();
                        onPage = 0;
                    }
                    // Entries after the first on a page start on a new line.
                    open.append(Component.literal(
                                    (onPage > 0 ? "\n" : "") + (n + 1) + ". " + word.group(1) + "\n")
                            .withStyle(ChatFormatting.DARK_PURPLE));
                    open.append(EnderText.of(word.group(2)));
                    onPage++;
                }
            }
            // This adds the last, partly filled page, which the loop never flushes.
            if (onPage > 0) {
                pages.add(Filterable.passThrough(open));
            }
        }

        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                Filterable.passThrough(TITLE), AUTHOR,
                0, pages, true));
        return book;
    }

    /** Put a new phrasebook in the player's inventory. */
    public static void give(ServerPlayer player) {
        // Each call builds a new book, and the player's display name fills the intro.
        ItemStack book = create(player.getName().getString());
        player.getInventory().placeItemBackInInventory(book);
        FriendlyEnderman.LOGGER.info("Endrina gave {} her Phrasebook", player.getName().getString());
    }
}
