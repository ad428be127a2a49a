package net.quaneria.friendlyenderman.entity.speech;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
 * The book of secret lines Endrina has said, in the order she said them, each under the day it
 * was said.
 */
public final class SecretBook {

    public static final String TITLE = "Things I Said";

    /** Lines on one page. */
    private static final int PER_PAGE = 2;

    private SecretBook() {}

    /** One thing she said, and the clock when she said it. */
    private record Said(long clock, String text) {}

    /** Whether this situation's lines belong in the book. */
    private static boolean isSecret(String id) {
        // Only these situations count as secrets. Every other recorded line is left out.
        return id.equals("ender_secret") || id.equals("ender_aside") || id.startsWith("secret_");
    }

    /** The secret lines recorded in {@code said}, with {@code {name}} filled in, oldest first. */
    private static List<Said> secrets(Map<String, Long> said, String playerName) {
        List<Said> out = new ArrayList<>();
        for (Map.Entry<String, Long> e : said.entrySet()) {
            // Keys look like "s:<situation>#<line index>".
            String key = e.getKey();
            if (!key.startsWith("s:")) {
                continue;
            }
            // lastIndexOf splits at the final '#', so an id containing '#' stays whole.
            int hash = key.lastIndexOf('#');
            if (hash < 0) {
                continue;
            }
            // "s:" holds no '#', so hash is at least 2. An empty id fails isSecret.
            String id = key.substring(2, hash);
            if (!isSecret(id)) {
                continue;
            }
            Situations.Situation s = Situations.get(id);
            int index;
            try {
                index = Integer.parseInt(key.substring(hash + 1));
            } catch (NumberFormatException ex) {
                continue;
            }
            // Unknown situations, and indexes outside the situation's current lines, are dropped.
            if (s != null && index >= 0 && index < s.all().size()) {
                out.add(new Said(e.getValue(), s.all().get(index).text().replace("{name}", playerName)));
            }
        }
        // List.sort is stable, so lines with equal clocks keep the map's iteration order.
        out.sort((a, b) -> Long.compare(a.clock(), b.clock()));
        return out;
    }

    /** How many lines the book would hold. */
    public static int count(Map<String, Long> said) {
        // The name does not affect how many lines there are, so an empty one is enough here.
        return secrets(said, "").size();
    }

    /** Build the book from the record of what she said. */
    public static ItemStack create(Map<String, Long> said, String playerName, String endyName) {
        List<Said> all = secrets(said, playerName);
        List<Filterable<Component>> pages = new ArrayList<>();

        int n = all.size();
        Component intro =
                Component.literal("For " + playerName + ".\n\n").append(
                Component.literal("Everything I said when you couldn't understand me. All " + n + " of them.\n\nI meant every one.\n\nDon't read it in front of me.")
                        .withStyle(ChatFormatting.DARK_PURPLE))
                .append(Component.literal("\n\n- " + endyName));
        pages.add(Filterable.passThrough(intro));

        // Several to a page, each under the day she said it.
        MutableComponent open = Component.empty();
        int onPage = 0;
        for (Said s : all) {
            // As in the phrasebook, a full page is added only when another line needs room.
            if (onPage == PER_PAGE) {
                pages.add(Filterable.passThrough(open));
                open = Component.empty();
                onPage = 0;
            }
            // A day is 24000 ticks, so clock 0 is Day 1 and clock 50000 is Day 3.
            open.append(Component.literal((onPage > 0 ? "\n\n" : "") + "Day " + (s.clock() / 24000L + 1) + "\n")
                    .withStyle(ChatFormatting.GRAY));
            open.append(Component.literal(s.text()).withStyle(ChatFormatting.DARK_PURPLE));
            onPage++;
        }
        if (onPage > 0) {
            pages.add(Filterable.passThrough(open));
        }

        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                Filterable.passThrough(TITLE), endyName,
                0, pages, true));
        return book;
    }

    /** Put the book in the player's inventory and log it. */
    public static void give(ServerPlayer player, Map<String, Long> said, String endyName) {
        ItemStack book = create(said, player.getName().getString(), endyName);
        player.getInventory().placeItemBackInInventory(book);
        // count walks the record again, separately from create.
        FriendlyEnderman.LOGGER.info("Endrina gave {} her book of secrets ({})", player.getName().getString(), count(said));
    }
}
