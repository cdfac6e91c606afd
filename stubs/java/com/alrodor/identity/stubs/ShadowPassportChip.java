/*
 * Keeps the chip's files and key seed in static fields, so each present() call changes the
 * passport that every shadowed IsoDep answers for. The challenge, session keys and counter belong
 * to each shadow instance.
 */
package com.alrodor.identity.stubs;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import net.sf.scuba.data.Gender;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.jmrtd.PassportService;
import org.jmrtd.Util;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.imageio.ImageIO;

/**
 * Stand-in for the e-passport chip that an NFC tag carries (a device, not to be had here): a Robolectric
 * shadow of IsoDep that answers the reader's APDUs as an ICAO 9303 chip with BAC does, computed. SELECT of
 * the eMRTD application, GET CHALLENGE, EXTERNAL AUTHENTICATE checked against the keys of the document
 * number, birth and expiry it holds (wrong keys: 6300), then secure messaging (3DES session keys, send
 * sequence counter) for SELECT and READ BINARY of DG1 and DG2, which it builds with JMRTD. Register it with
 * {@code @Config(shadows = ShadowPassportChip.class)} and hand the reader the tag of {@link #present}.
 */
@Implements(IsoDep.class)
public class ShadowPassportChip extends ShadowIsoDep {

    private static final byte[] EMRTD_AID = {(byte) 0xA0, 0, 0, 2, 0x47, 0x10, 0x01};
    private static final SecureRandom RANDOM = new SecureRandom();
    private static Map<Short, byte[]> files;
    private static byte[] keySeed;
    private static int answersLeft;

    private byte[] rndIc;
    private SecretKey sessionEnc;
    private SecretKey sessionMac;
    private long ssc;
    private byte[] selected;

    /**
     * Puts the passport of this person, with a small JPEG face, on the reader; returns its tag.
     */
    public static Tag present(MRZInfo person) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The face is an all-black 60 x 80 JPEG, not a photo.
        ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        FaceImageInfo face = new FaceImageInfo(Gender.UNSPECIFIED, FaceImageInfo.EyeColor.UNSPECIFIED, 0, 0, 0,
                new int[3], new int[3], FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL,
                FaceImageInfo.IMAGE_COLOR_SPACE_RGB24, 0, 0, 0, new FaceImageInfo.FeaturePoint[0], 60, 80,
                new ByteArrayInputStream(jpeg.toByteArray()), jpeg.size(), FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
        files = new HashMap<>();
        files.put(PassportService.EF_DG1, new DG1File(person).getEncoded());
        files.put(PassportService.EF_DG2, new DG2File(List.of(new FaceInfo(List.of(face)))).getEncoded());
        // the MRZ pads a document number shorter than nine characters with fillers
        String documentNumber = String.format("%-9s", person.getDocumentNumber()).replace(' ', '<');
        keySeed = Util.computeKeySeed(documentNumber, person.getDateOfBirth(), person.getDateOfExpiry(), "SHA-1", true);
        answersLeft = -1;
        return ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[]{1, 2, 3, 4}),
                ClassParameter.from(int[].class, new int[]{TagTechnology.ISO_DEP}),
                ClassParameter.from(Bundle[].class, new Bundle[]{new Bundle()}),
                ClassParameter.from(long.class, 0L));
    }

    /**
     * The passport is taken away after this many more answers.
     */
    public static void takeAwayAfter(int answers) {
        answersLeft = answers;
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] command) throws IOException {
        if (answersLeft == 0) {
            throw new TagLostException();
        }
        answersLeft--;
        try {
            return (command[0] & 0x0C) == 0x0C ? secure(command) : plain(command);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private byte[] plain(byte[] command) throws GeneralSecurityException {
        // In plain mode only SELECT of the application, GET CHALLENGE and EXTERNAL AUTHENTICATE
        // are answered. SELECT ignores P1 and P2, and every other instruction gets 6D00.
        switch (command[1] & 0xFF) {
            case 0xA4:
                return status(Arrays.equals(data(command), EMRTD_AID) ? 0x9000 : 0x6A82);
            case 0x84:
                rndIc = random(8);
                return concat(rndIc, status(0x9000));
            case 0x82:
                return mutualAuthenticate(data(command));
            default:
                return status(0x6D00);
        }
    }

    /** EXTERNAL AUTHENTICATE: E.IFD || M.IFD in, E.IC || M.IC out; both sides then hold the session keys. */
    private byte[] mutualAuthenticate(byte[] data) throws GeneralSecurityException {
        SecretKey enc = Util.deriveKey(keySeed, Util.ENC_MODE);
        SecretKey mac = Util.deriveKey(keySeed, Util.MAC_MODE);
        byte[] eIfd = Arrays.copyOf(data, 32);
        if (rndIc == null || !Arrays.equals(mac(mac, eIfd), Arrays.copyOfRange(data, 32, 40))) {
            return status(0x6300);
        }
        byte[] s = des(Cipher.DECRYPT_MODE, enc, eIfd);
        if (!Arrays.equals(Arrays.copyOfRange(s, 8, 16), rndIc)) {
            return status(0x6300);
        }
        byte[] kIc = random(16);
        byte[] eIc = des(Cipher.ENCRYPT_MODE, enc, concat(rndIc, Arrays.copyOf(s, 8), kIc));
        byte[] seed = Arrays.copyOfRange(s, 16, 32);
        for (int i = 0; i < 16; i++) {
            seed[i] ^= kIc[i];
        }
        sessionEnc = Util.deriveKey(seed, Util.ENC_MODE);
        sessionMac = Util.deriveKey(seed, Util.MAC_MODE);
        ssc = ByteBuffer.wrap(concat(Arrays.copyOfRange(rndIc, 4, 8), Arrays.copyOfRange(s, 4, 8))).getLong();
        return concat(eIc, mac(mac, eIc), status(0x9000));
    }

    /** A command under secure messaging: DO87 (data), DO97 (Le) and DO8E (MAC) in, the same wrapped out. */
    private byte[] secure(byte[] command) throws GeneralSecurityException {
        if (sessionMac == null) {
            return status(0x6982);
        }
        ssc++;
        byte[] data = data(command);
        byte[] do87 = new byte[0];
        byte[] do97 = new byte[0];
        byte[] macIn = new byte[0];
        for (int i = 0; i < data.length; ) {
            int length = data[i + 1] & 0xFF;
            int offset = i + (length == 0x81 ? 3 : 2);
            length = length == 0x81 ? data[i + 2] & 0xFF : length;
            byte[] object = Arrays.copyOfRange(data, i, offset + length);
            if (data[i] == (byte) 0x87) {
                do87 = object;
            } else if (data[i] == (byte) 0x97) {
                do97 = object;
            } else if (data[i] == (byte) 0x8E) {
                macIn = Arrays.copyOfRange(data, offset, offset + length);
            }
            i = offset + length;
        }
        if (!Arrays.equals(macIn, mac(sessionMac, concat(counter(), Util.pad(Arrays.copyOf(command, 4), 8), do87, do97)))) {
            return status(0x6988);
        }
        byte[] input = do87.length == 0 ? new byte[0]
                : Util.unpad(des(Cipher.DECRYPT_MODE, sessionEnc, Arrays.copyOfRange(do87, do87.length % 8, do87.length)));
        int le = do97.length == 0 ? 0 : (do97[2] & 0xFF) == 0 ? 256 : do97[2] & 0xFF;
        // Only DG1 and DG2 exist, so SELECT of EF.COM or EF.SOD, which a real ICAO passport
        // carries, gives 6A82. Only SELECT and even READ BINARY are answered under secure
        // messaging.
        switch (command[1] & 0xFF) {
            case 0xA4:
                selected = files.get(ByteBuffer.wrap(input).getShort());
                return selected == null ? status(0x6A82) : wrap(new byte[0]);
            case 0xB0:
                int offset = (command[2] & 0x7F) << 8 | command[3] & 0xFF;
                if (selected == null || offset > selected.length) {
                    return status(selected == null ? 0x6986 : 0x6B00);
                }
                return wrap(Arrays.copyOfRange(selected, offset, Math.min(offset + le, selected.length)));
            default:
                return status(0x6D00);
        }
    }

    private byte[] wrap(byte[] output) throws GeneralSecurityException {
        ssc++;
        byte[] do87 = new byte[0];
        if (output.length > 0) {
            byte[] encrypted = concat(new byte[]{1}, des(Cipher.ENCRYPT_MODE, sessionEnc, Util.pad(output, 8)));
            do87 = concat(encrypted.length > 127 ? new byte[]{(byte) 0x87, (byte) 0x81, (byte) encrypted.length}
                    : new byte[]{(byte) 0x87, (byte) encrypted.length}, encrypted);
        }
        // The status inside the protected reply is always 9000.
        byte[] do99 = {(byte) 0x99, 2, (byte) 0x90, 0};
        return concat(do87, do99, new byte[]{(byte) 0x8E, 8}, mac(sessionMac, concat(counter(), do87, do99)),
                status(0x9000));
    }

    private byte[] counter() {
        return ByteBuffer.allocate(8).putLong(ssc).array();
    }

    private static byte[] data(byte[] command) {
        return command.length > 5 ? Arrays.copyOfRange(command, 5, 5 + (command[4] & 0xFF)) : new byte[0];
    }

    private static byte[] des(int mode, SecretKey key, byte[] input) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, key, new IvParameterSpec(new byte[8]));
        return cipher.doFinal(input);
    }

    /** ISO 9797-1 MAC algorithm 3 over the data with padding method 2. */
    private static byte[] mac(SecretKey key, byte[] input) {
        ISO9797Alg3Mac mac = new ISO9797Alg3Mac(new DESEngine());
        mac.init(new KeyParameter(key.getEncoded()));
        byte[] padded = Util.pad(input, 8);
        mac.update(padded, 0, padded.length);
        byte[] out = new byte[8];
        mac.doFinal(out, 0);
        return out;
    }

    private static byte[] status(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
