// Stand-in for the swetake Qrcode encoder (not served); hands the encoding on to ZXing.
package com.swetake.util;

import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.HashMap;
import java.util.Map;

public class Qrcode {

    private char errorCorrect = 'M';
    private int version = 0;

    public void setQrcodeErrorCorrect(char errorCorrect) {
        this.errorCorrect = errorCorrect;
    }

    /**
     * ZXing picks the mode that fits the content itself.
     */
    public void setQrcodeEncodeMode(char encodeMode) {
    }

    public void setQrcodeVersion(int version) {
        this.version = version;
    }

    /**
     * The modules of the code for the given bytes, indexed [x][y]; true is a dark module.
     */
    public boolean[][] calQrcode(byte[] content) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            // ISO-8859-1 maps each byte to one char and back, so the bytes go into the code as given.
            hints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
            if (version > 0) {
                hints.put(EncodeHintType.QR_VERSION, version);
            }
            ByteMatrix matrix = Encoder.encode(new String(content, "ISO-8859-1"), level(), hints).getMatrix();
            boolean[][] modules = new boolean[matrix.getWidth()][matrix.getHeight()];
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    modules[x][y] = matrix.get(x, y) == 1;
                }
            }
            return modules;
        } catch (Exception e) {
            return new boolean[0][0];
        }
    }

    private ErrorCorrectionLevel level() {
        switch (errorCorrect) {
            case 'L':
                return ErrorCorrectionLevel.L;
            case 'Q':
                return ErrorCorrectionLevel.Q;
            case 'H':
                return ErrorCorrectionLevel.H;
            default:
                return ErrorCorrectionLevel.M;
        }
    }
}
