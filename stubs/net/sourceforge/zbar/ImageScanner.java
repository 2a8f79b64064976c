// Stand-in for zbar's decoder (net.sourceforge.zbar.ImageScanner): hands the grey image on to ZXing's readers.
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

public class ImageScanner {

    private final MultiFormatReader reader = new MultiFormatReader();
    private SymbolSet results = new SymbolSet();

    public ImageScanner() {
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    /** ZXing scans every row it needs; the densities are accepted and not used. */
    public void setConfig(int symbology, int config, int value) {
    }

    /** Returns the number of symbols found (0 or 1 here); getResults() then holds them. */
    public int scanImage(Image image) {
        results = new SymbolSet();
        LuminanceSource source;
        if (image.getGrey() != null) {
            source = new PlanarYUVLuminanceSource(image.getGrey(), image.getWidth(), image.getHeight(),
                    image.getCropX(), image.getCropY(), image.getCropWidth(), image.getCropHeight(), false);
        } else if (image.getArgb() != null) {
            source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), image.getArgb());
        } else {
            return 0;
        }
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            results.add(new Symbol(typeOf(result.getBarcodeFormat()), result.getText()));
            return 1;
        } catch (NotFoundException e) {
            return 0;
        } finally {
            reader.reset();
        }
    }

    public SymbolSet getResults() {
        return results;
    }

    public void destroy() {
        results = new SymbolSet();
    }

    /**
     * Formats outside this list, such as Code 93, ITF, Codabar or PDF417, come back as type 0
     * (zbar's NONE), whereas zbar reports their own symbol types.
     */
    private static int typeOf(BarcodeFormat format) {
        switch (format) {
            case QR_CODE:
                return Symbol.QRCODE;
            case EAN_13:
                return Symbol.EAN13;
            case EAN_8:
                return Symbol.EAN8;
            case UPC_A:
                return Symbol.UPCA;
            case UPC_E:
                return Symbol.UPCE;
            case CODE_39:
                return Symbol.CODE39;
            case CODE_128:
                return Symbol.CODE128;
            default:
                return 0;
        }
    }
}
