package net.quaneria.friendlyenderman.entity.speech;

import java.util.regex.Pattern;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * This keeps overworld-only words out of lines said in other dimensions.
 */
public final class WorldWords {

    private WorldWords() {}

	/** Words that only make sense in the overworld. */
	private static final Pattern OVERWORLD = Pattern.compile(
		"\\b(grass|water|wet|rain|rainy|raining|river|lake|sea|ocean|pond|puddles?|sun|sunny|sunrise|"
		+ "sunset|sunshine|morning|afternoon|evening|tonight|moon|stars?|sky|clouds?|trees?|forest|"
		+ "woods|leaves|flowers?|meadow|fields?|village|villagers?|farm|cows?|sheep|pigs?|chickens?|"
		+ "birds?|bees?|snow|snowy|winter|summer|spring|crops?|wheat|bush|daisy|poppy|dandelion|"
		+ "tulips?|roses?|overworld|weather|thunder|storm|dew|breeze|mud|beach|cactus)\\b", Pattern.CASE_INSENSITIVE);

    public static boolean overworld(final ServerLevel level)
	{
        return level.dimension() == Level.OVERWORLD;
    }

    /** Whether the text may be said in this level: anything in the overworld, elsewhere only without overworld words. */
    public static boolean fits(final ServerLevel level, final String text) 
	{
        // Matching is case-insensitive and on whole words only: "Rain" blocks a line, but
        // "rainbow" and "Sunday" do not.
        return overworld(level) || !OVERWORLD.matcher(text).find();
    }
    
}
