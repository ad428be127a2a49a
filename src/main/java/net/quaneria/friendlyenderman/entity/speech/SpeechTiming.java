package net.quaneria.friendlyenderman.entity.speech;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Timing for a spoken message, in ticks: when each sentence starts, when each word
 * blips, when the message ends and when its bubble clears.</p>
 */
public final class SpeechTiming {

	/** Ticks each word takes. */
	public static final int TICKS_PER_WORD = 5;
	/** Extra ticks after a word ending in a comma, semicolon or colon. */
	public static final int COMMA_PAUSE    = 4;
	/** Ticks a full stop holds the writing. */
	public static final int STOP_PAUSE     = 10;
	/** Ticks an exclamation, question mark or tilde holds the writing. */
	public static final int EXCLAIM_PAUSE  = 8;
	/** Ticks an ellipsis pause holds the writing. */
	public static final int ELLIPSIS_PAUSE = 14;

	/** Base ticks for reading a sentence. */
	public static final int READ_BASE     = 10;
	/** Ticks granted per character for how long a sentence takes to read. */
	public static final float READ_PER_CHAR = 0.8f;
	/** Ticks the finished message lingers before the bubble closes. */
	public static final int LINGER        = 30;

	/**
	 * One sentence, and the tick it begins at.
	 */
	public record Part(String text, int start) {}

	/**
	 * @param parts   The message split into sentences.
	 * @param blips   The ticks at which a word with a letter or digit starts, for the speech sound.
	 * @param end     When the last word is done, in ticks from the start (at least 5).
	 * @param clearAt When the bubble closes, in ticks from the start.
	 */
	public record Schedule(List<Part> parts, int[] blips, int end, int clearAt) {}

	private SpeechTiming() {}

	/** The writing schedule for a message. */
	public static Schedule of (String text) 
	{
		// The split happens after sentence-ending punctuation plus whitespace, so the mark stays
		// with its sentence: "Hi. Yes!" gives "Hi." and "Yes!". Blank text gives one empty piece,
		// which is skipped.
		final String[] pieces = text.trim().split("(?<=[.!?\u2026~])\\s+");
		final List<Part> parts = new ArrayList<>();
		final List<Integer> blips = new ArrayList<>();

		int t = 0;

		for (int p = 0; p < pieces.length; p++)
		{
			final String piece = pieces[p].trim();
			if (piece.isEmpty()) continue;

			final int start = t;
			parts.add(new Part(piece, start));

			for (final String word : piece.split("\\s+"))
			{
				// Only words with a letter or digit blip, but "..." on its own still takes its 5
				// ticks.
				if (word.codePoints().anyMatch(Character::isLetterOrDigit)) blips.add(t);
				t += TICKS_PER_WORD;
				// The word is never empty, because the piece is trimmed and split on whitespace.
				final char last = word.charAt(word.length() - 1);
				if (last == ',' || last == ';' || last == ':') t += COMMA_PAUSE;
			}

			final boolean lastPart = p == pieces.length - 1;
			if (!lastPart) 
			{
				// "Hello there." starting at 0 takes 10 ticks for its words plus 10 for the stop,
				// making 20. Its readable time is 10 + round(12 × 0.8) = 20, so the next sentence
				// starts at 20.
				t += pauseAfter(piece);
				// never move to the next sentence before this one could be read
				final int readable = start + READ_BASE
					+ Math.round(piece.length() * READ_PER_CHAR);
				t = Math.max(t, readable);
			}
		}

		// The floor of 5 gives even empty text a short schedule.
		final int end = Math.max(t, 5);

		// the bubble stays at least until the last sentence could be read
		final Part lastPart = parts.isEmpty() ? null : parts.get(parts.size() - 1);
		final int readEnd = lastPart == null ? end : lastPart.start()
			+ READ_BASE + Math.round(lastPart.text().length() * READ_PER_CHAR);
		final int[] times = blips.stream().mapToInt(Integer::intValue).toArray();
		// The bubble closes at the later of end + 30 and the time to read the last sentence.
		return new Schedule(List.copyOf(parts), times, end, Math.max(end + LINGER, readEnd));
	}

	/** The pause after a finished sentence. */
	private static int pauseAfter(String piece) 
	{
		// The ellipsis is checked first, so "..." gets 14 ticks rather than a full stop's 10.
		if (piece.endsWith("\u2026") || piece.endsWith("...")) return ELLIPSIS_PAUSE;

		final char c = piece.charAt(piece.length() - 1);
		if (c == '.') return STOP_PAUSE;
		if (c == '!' || c == '?' || c == '~') return EXCLAIM_PAUSE;
		return 0;
	}
}
