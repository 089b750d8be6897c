/*
 * Holds one card's directory, title, type code, description and expanded state, with plain getters
 * and setters. VideoCardData extends it and fills the protected fields directly. A card counts as
 * to-be-merged only when its type code equals the value of TabType.TO_BE_MERGED.
 */
package com.iqiyi.amoeba.common.data;

public class CardData {

    private Long id;
    protected String fullDirectory;
    protected String title;
    protected int cardType;

    private String description;

    /**
     * Starts true, so a card built by the no-argument or three-argument constructor stays expanded
     * until setExpanded(false) is called.
     */
    private boolean expanded = true;

    public CardData() {
    }

    public CardData(Long id, String fullDirectory, String title, int cardType, boolean expanded, String description) {
        this.id = id;
        this.fullDirectory = fullDirectory;
        this.title = title;
        this.cardType = cardType;
        this.expanded = expanded;
        this.description = description;
    }

    /**
     * Leaves id and description null and expanded at its default of true.
     */
    public CardData(String fullDirectory, String title, int cardType) {
        this.fullDirectory = fullDirectory;
        this.title = title;
        this.cardType = cardType;
    }

    public String getFullDirectory() {
        return fullDirectory;
    }

    public void setFullDirectory(String fullDirectory) {
        this.fullDirectory = fullDirectory;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    /**
     * TabType.TO_BE_MERGED holds 6, so a cardType of 6 gives true and any other value gives false.
     */
    public boolean isToBeMerged() {
        return this.cardType == TabType.TO_BE_MERGED.getValue();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Reads the same field as isExpanded, so the two always return the same answer.
     */
    public boolean isShowing() {
        return expanded;
    }
}
