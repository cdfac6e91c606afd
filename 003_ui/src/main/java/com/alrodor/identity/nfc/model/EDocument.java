/*
 * Pairs the kind of document with the holder's details. Both are fixed in the constructor and
 * never change afterwards, and nothing checks them, so either may be null.
 */
package com.alrodor.identity.nfc.model;

/**
 * A travel document read from its chip.
 */
public class EDocument {

    public enum DocType {
        PASSPORT,
        ID_CARD,
        OTHER
    }

    private final DocType docType;
    private final PersonDetails personDetails;

    public EDocument(DocType docType, PersonDetails personDetails) {
        this.docType = docType;
        this.personDetails = personDetails;
    }

    public DocType getDocType() {
        return docType;
    }

    public PersonDetails getPersonDetails() {
        return personDetails;
    }
}
