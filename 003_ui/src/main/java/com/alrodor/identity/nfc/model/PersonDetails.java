/*
 * Holds the chip's holder fields as strings plus a face bitmap, all fixed at construction with no
 * checks or conversions. The yyyy-MM-dd date form and the gender spellings in the comments hold
 * only if whoever builds the object supplies them that way.
 */
package com.alrodor.identity.nfc.model;

import android.graphics.Bitmap;

/**
 * The holder as the chip gives it; dates as yyyy-MM-dd.
 */
public class PersonDetails {

    private final String name;
    private final String surname;
    private final String personalNumber;
    private final String gender;
    private final String birthDate;
    private final String expiryDate;
    private final String serialNumber;
    private final String nationality;
    private final String issuerAuthority;
    /**
     * The same Bitmap object that was passed in is kept, not a copy, so anything done to it
     * elsewhere shows through getFaceImage.
     */
    private final Bitmap faceImage;

    /**
     * The constructor takes nine String arguments in a row and then the bitmap, in the same order
     * as the fields. Two swapped strings still compile, so callers must keep this order exactly.
     */
    public PersonDetails(String name, String surname, String personalNumber, String gender, String birthDate,
                         String expiryDate, String serialNumber, String nationality, String issuerAuthority,
                         Bitmap faceImage) {
        this.name = name;
        this.surname = surname;
        this.personalNumber = personalNumber;
        this.gender = gender;
        this.birthDate = birthDate;
        this.expiryDate = expiryDate;
        this.serialNumber = serialNumber;
        this.nationality = nationality;
        this.issuerAuthority = issuerAuthority;
        this.faceImage = faceImage;
    }

    /** The given names. */
    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public String getPersonalNumber() {
        return personalNumber;
    }

    /** MALE, FEMALE, UNSPECIFIED or UNKNOWN. */
    public String getGender() {
        return gender;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    /** The document number. */
    public String getSerialNumber() {
        return serialNumber;
    }

    public String getNationality() {
        return nationality;
    }

    /** The issuing state. */
    public String getIssuerAuthority() {
        return issuerAuthority;
    }

    public Bitmap getFaceImage() {
        return faceImage;
    }
}
