/*
 * Holds one word or phrase for a game or vocabulary page. The word constructor fills the grammar,
 * prefix and suffix fields. The phrase constructor fills formality and the spaced phrase, and each
 * leaves the other's fields at their defaults. Many getters are aliases: several names read
 * learnWord, phoneme, imageId, audioId, animation, topicId or subtopicId. The getters read only
 * learn-side values; no getter reads nativeWord or the native-side ids.
 */
package app.model;

import java.io.Serializable;

/**
 * One word (appId 2) or phrase (appId 3) with its translation and grammar data, as loaded for a
 * game or a vocabulary page. The empty record has id 0 and null texts. Grammar getters read the
 * learn-side ids and their native-language names; known is the learned (write-disabled) flag.
 */
public class QuestionRecord implements Serializable {
    /**
     * appId is 2 from the word constructor, 3 from the phrase constructor and 0 from the empty
     * one.
     */
    public int appId, id;
    public String nativeWord, learnWord;
    public int nativePosId, learnPosId;
    public String nativePosTrl, learnPosTrlNative, learnPosTrl;
    public int nativeNumbId, learnNumbId;
    public String nativeNumbTrl, learnNumbTrlNative, learnNumbTrl;
    public int nativeGenderId, learnGenderId;
    public String nativeGenderTrl, learnGenderTrlNative, learnGenderTrl;
    public String nativeGenderShort, learnGenderShortNative, learnGenderShort;
    public String phoneme, transliteration;
    public int imageId, audioId;
    public String nativePrefix, nativeSuffix, learnPrefix, learnSuffix;
    /**
     * 1 when the image is animated.
     */
    public int animation;
    public boolean known;
    public String stressMarks;
    public int informal;
    public String phraseSpace;
    /**
     * Stay 0 unless set by the loader. topicId and subtopicId are also read as group and
     * category ids, position as the place in the game list.
     */
    public int topicId, subtopicId, position;

    /**
     * Every int, appId included, starts at 0, every String at null and known at false.
     */
    public QuestionRecord() {
    }

    public QuestionRecord(int id, String nativeWord, String learnWord, int nativePosId, int learnPosId, String nativePosTrl, String learnPosTrlNative, String learnPosTrl,
                          int nativeNumbId, int learnNumbId, String nativeNumbTrl, String learnNumbTrlNative, String learnNumbTrl,
                          int nativeGenderId, int learnGenderId, String nativeGenderTrl, String learnGenderTrlNative, String learnGenderTrl,
                          String nativeGenderShort, String learnGenderShortNative, String learnGenderShort,
                          String phoneme, String transliteration, int imageId, int audioId,
                          String nativePrefix, String nativeSuffix, String learnPrefix, String learnSuffix, int animation, boolean known, String stressMarks) {
        // Fixed to 2 whatever the other arguments are; informal stays 0 and phraseSpace null.
        this.appId = 2;
        this.id = id;
        this.nativeWord = nativeWord;
        this.learnWord = learnWord;
        this.nativePosId = nativePosId;
        this.learnPosId = learnPosId;
        this.nativePosTrl = nativePosTrl;
        this.learnPosTrlNative = learnPosTrlNative;
        this.learnPosTrl = learnPosTrl;
        this.nativeNumbId = nativeNumbId;
        this.learnNumbId = learnNumbId;
        this.nativeNumbTrl = nativeNumbTrl;
        this.learnNumbTrlNative = learnNumbTrlNative;
        this.learnNumbTrl = learnNumbTrl;
        this.nativeGenderId = nativeGenderId;
        this.learnGenderId = learnGenderId;
        this.nativeGenderTrl = nativeGenderTrl;
        this.learnGenderTrlNative = learnGenderTrlNative;
        this.learnGenderTrl = learnGenderTrl;
        this.nativeGenderShort = nativeGenderShort;
        this.learnGenderShortNative = learnGenderShortNative;
        this.learnGenderShort = learnGenderShort;
        this.phoneme = phoneme;
        this.transliteration = transliteration;
        this.imageId = imageId;
        this.audioId = audioId;
        this.nativePrefix = nativePrefix;
        this.nativeSuffix = nativeSuffix;
        this.learnPrefix = learnPrefix;
        this.learnSuffix = learnSuffix;
        this.animation = animation;
        this.known = known;
        this.stressMarks = stressMarks;
    }

    /**
     * Fixed to 3; all part-of-speech, number and gender fields, the prefixes and suffixes, and
     * animation keep their defaults.
     */
    public QuestionRecord(int id, String nativeWord, String learnWord, String phoneme, String transliteration, int imageId, int audioId, int informal, String phraseSpace, boolean known, String stressMarks) {
        this.appId = 3;
        this.id = id;
        this.nativeWord = nativeWord;
        this.learnWord = learnWord;
        this.phoneme = phoneme;
        this.transliteration = transliteration;
        this.imageId = imageId;
        this.audioId = audioId;
        this.informal = informal;
        this.phraseSpace = phraseSpace;
        this.known = known;
        this.stressMarks = stressMarks;
    }

    public int getId() {
        return id;
    }

    public int getAppId() {
        return appId;
    }

    public int getWordType() {
        return appId;
    }

    /**
     * getText, getName, getCourseWord and getPhraseText all return learnWord.
     */
    public String getText() {
        return learnWord;
    }

    public String getName() {
        return learnWord;
    }

    public String getCourseWord() {
        return learnWord;
    }

    public String getPhraseText() {
        return learnWord;
    }

    /**
     * Null for records built by the word constructor.
     */
    public String getSpacedPhrase() {
        return phraseSpace;
    }

    /**
     * getIpa and getTranscription both read phoneme.
     */
    public String getIpa() {
        return phoneme;
    }

    public String getTranscription() {
        return phoneme;
    }

    public String getTransliteration() {
        return transliteration;
    }

    public String getMarkedText() {
        return stressMarks;
    }

    public String getPrefix() {
        return learnPrefix;
    }

    public String getSuffix() {
        return learnSuffix;
    }

    public int getImageId() {
        return imageId;
    }

    /**
     * The image id as text, the name its downloaded file is stored under.
     */
    public String getImage() {
        // String.valueOf never returns null here: imageId 0 gives "0", and 1234 gives "1234".
        return String.valueOf(imageId);
    }

    /**
     * Returns the int imageId itself, the same value as getImageId.
     */
    public int getImageUrl() {
        return imageId;
    }

    /**
     * getImageType and getAnimationMode both read animation.
     */
    public int getImageType() {
        return animation;
    }

    public int getAudio() {
        return audioId;
    }

    public int getSound() {
        return audioId;
    }

    /**
     * getPartOfSpeech and getPartOfSpeechId both read learnPosId, which is 0 for phrase records.
     */
    public int getPartOfSpeech() {
        return learnPosId;
    }

    public int getPartOfSpeechId() {
        return learnPosId;
    }

    /**
     * Reads learnPosTrlNative, the learn-side name in the native language, not learnPosTrl.
     */
    public String getPartOfSpeechText() {
        return learnPosTrlNative;
    }

    /**
     * getGrammarType and getGenderId both read learnGenderId, and getGrammarText and getGender
     * read learnGenderTrlNative.
     */
    public int getGrammarType() {
        return learnGenderId;
    }

    public int getGenderId() {
        return learnGenderId;
    }

    public String getGrammarText() {
        return learnGenderTrlNative;
    }

    public String getGender() {
        return learnGenderTrlNative;
    }

    /**
     * The countable and number getters share learnNumbId and learnNumbTrlNative.
     */
    public int getCountableType() {
        return learnNumbId;
    }

    public int getNumberId() {
        return learnNumbId;
    }

    public String getCountableText() {
        return learnNumbTrlNative;
    }

    public String getNumber() {
        return learnNumbTrlNative;
    }

    /**
     * Reads informal, which only the phrase constructor sets; word records give 0.
     */
    public int getFormality() {
        return informal;
    }

    public int getTopicId() {
        return topicId;
    }

    public int getSubtopicId() {
        return subtopicId;
    }

    public int getWordId() {
        return id;
    }

    /**
     * Reads appId (2 or 3), whereas getCategoryId reads topicId, so the two names give different
     * values.
     */
    public int getCategory() {
        return appId;
    }

    public String getAlternateText() {
        return transliteration;
    }

    public int getAnimationMode() {
        return animation;
    }

    public int getAudioId() {
        return audioId;
    }

    /**
     * getGroupId and getCategoryId read topicId, and the subgroup and subcategory getters read
     * subtopicId; all are 0 until set.
     */
    public int getGroupId() {
        return topicId;
    }

    public int getCategoryId() {
        return topicId;
    }

    public int getSubgroupId() {
        return subtopicId;
    }

    public int getSubcategoryId() {
        return subtopicId;
    }

    /**
     * 0 until set from outside; no constructor fills it.
     */
    public int getPosition() {
        return position;
    }

    public boolean isKnown() {
        return known;
    }

    /**
     * Changes only the in-memory flag.
     */
    public void setKnown(boolean known) {
        this.known = known;
    }
}
