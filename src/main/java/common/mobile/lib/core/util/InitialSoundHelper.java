package common.mobile.lib.core.util;

/**
 * Initial sounds (choseong) of Hangul syllables, used to search names by their first consonants.
 */
public class InitialSoundHelper {

    private static final char HANGUL_BEGIN = 0xAC00;
    private static final char HANGUL_END = 0xD7A3;
    // 21 vowels times 28 finals make one block per initial consonant.
    private static final int SYLLABLES_PER_INITIAL = 21 * 28;

    private static final char[] INITIAL_SOUNDS = {
            'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ',
            'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ'
    };

    /**
     * Returns the initial consonant of a Hangul syllable, for example 'ㄱ' for '김'. Any other
     * character is returned as it is.
     */
    public static char getInitialSound(Character c) {
        if (c < HANGUL_BEGIN || c > HANGUL_END) {
            return c;
        }
        return INITIAL_SOUNDS[(c - HANGUL_BEGIN) / SYLLABLES_PER_INITIAL];
    }
}
