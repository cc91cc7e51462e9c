package media;

/**
 * One media row of a phonetics quiz: the word (media id, parent, InfoS1, InfoS2) and its formula
 * (InfoS1, media id, parent).
 */
public class MediaItem {
    public int mediaId, parentMediaId, formulaId, formulaParentId;
    public String text, info, formula;

    public MediaItem(int mediaId, int parentMediaId, String text, String info, String formula, int formulaId, int formulaParentId) {
        this.mediaId = mediaId;
        this.parentMediaId = parentMediaId;
        this.text = text;
        this.info = info;
        this.formula = formula;
        this.formulaId = formulaId;
        this.formulaParentId = formulaParentId;
    }

    public int getMediaId() {
        return mediaId;
    }

    public int getParentMediaId() {
        return parentMediaId;
    }

    public String getText() {
        return text;
    }

    public String getInfo() {
        return info;
    }

    public String getFormula() {
        return formula;
    }

    public int getFormulaId() {
        return formulaId;
    }

    public int getFormulaParentId() {
        return formulaParentId;
    }
}
