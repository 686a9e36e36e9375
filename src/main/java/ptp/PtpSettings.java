package ptp;

import android.util.Log;

import config.CameraConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Static lookup tables that turn physical values (seconds, f-number, ISO) into camera property
 * keys. The public maps hold what the camera last reported, and the private maps are built once
 * from PtpNames at class load.
 */
public class PtpSettings {

  public static final String TAG = "j";
  public static final Map<Integer, Double> shutterSpeedMap = new HashMap<>();
  public static final Map<Integer, Double> apertureMap = new HashMap<>();
  public static final Map<Integer, Double> isoMap = new HashMap<>();

  // values taken from PtpNames,  these are typically transmitted as numeric values
  private static final Map<Integer, Double> eosShutterSpeeds = new HashMap<>();
  private static final Map<Integer, Double> apertures = new HashMap<>();
  private static final Map<Integer, Double> isoValues = new HashMap<>();
  // derived from PtpNames shutterSpeedStrings, to determine the key(s) from  fractional values
  private static final Map<Integer, Double> altShutterSpeeds = new HashMap<>();

  // fill Maps at class-load-time
  static {
    // Entries whose text does not parse as a number are skipped, so each table holds only numeric
    // codes.
    for (Map.Entry<Integer, String> entry : PtpNames.apertureStrings.entrySet()) {
      try {
        apertures.put(entry.getKey(), Double.parseDouble(entry.getValue()));
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    // isoStrings are not string but have not so many different numeric values
    for (Map.Entry<Integer, String> entry : PtpNames.isoStrings.entrySet()) {
      try {
        isoValues.put(entry.getKey(), Double.parseDouble(entry.getValue()));
      } catch (Exception ex) {
        if (CameraConfig.debug) Log.i(TAG, "No numeric value for: " + entry.getValue());
      }
    }

    // parse the non-key EOS shutter-speeds:
    for (Map.Entry<Integer, String> entry : PtpNames.shutterSpeedStrings.entrySet()) {
      double numerator = 0;
      double denominator = 1;
      int key;

      try {
        key = entry.getKey();
        // replace time-seconds character, assume no " as denominator
        String str = entry.getValue().replace("\"", ".");
        int index = str.indexOf("/");

        // A slash at index 0 falls through to parseDouble, which throws, so the entry is skipped.
        if (index > 0) {
          // The numerator must be an integer, but the denominator may be decimal. For "1/250" the
          // stored value is 0.004.
          numerator = Integer.parseInt(str.substring(0, index));
          denominator = Double.parseDouble(str.substring(index + 1));
        } else { // 1, 2, 25 etc
          numerator = Double.parseDouble(str);
        }
        // Zero or negative results are logged and never stored.
        if (denominator <= 0 || numerator <= 0) {
          Log.d(TAG, "EParsing result = 0: " + str);
        } else {
          double fraction = numerator / denominator;
          eosShutterSpeeds.put(key, fraction);
        }
      } catch (Exception ex) {
        if (CameraConfig.debug) Log.i(TAG, "No numeric value for: " + entry.getValue());
      }
    }

    // parse the not-numeric-shutter-speeds
    for (Map.Entry<Integer, String> entry : PtpNames.shutterSpeedStrings.entrySet()) {
      double numerator = 0;
      double denominator = 1;
      int key;

      try {
        key = entry.getKey();
        // replace time-seconds character, assume no " as denominator
        String str = entry.getValue().replace("\"", ".");
        int index = str.indexOf("/");

        if (index > 0) {
          numerator = Integer.parseInt(str.substring(0, index));
          denominator = Double.parseDouble(str.substring(index + 1));
        } else { // 1, 2, 25 etc
          numerator = Double.parseDouble(str);
          // decimal seconds are packed in tenths: 1.3 s as 13/10
          if (numerator % 1 != 0) {
            numerator = Math.round(numerator * 10);
            denominator = 10;
          }
        }

        if (denominator <= 0 || numerator <= 0) {
          Log.d(TAG, "EParsing result = 0: " + str);
        } else {
          // The key packs the numerator into the upper 16 bits and the denominator into the lower
          // 16, the same layout fillPropertyMap decodes. 1/250 gives 65536 + 250 = 65786.
          double fraction = numerator / denominator;
          // this may lead to confusion between 1/2 and 2/4
          altShutterSpeeds.put((int) (Math.round(numerator) * 65536L + Math.round(denominator)), fraction);
        }
      } catch (Exception ex) {
        if (CameraConfig.debug) Log.i(TAG, "No numeric value for: " + entry.getValue());
      }
    }
  }


  /**
   * With the maps empty, the setters fall back to the static tables or direct encodings.
   */
  public static void clearPropertyMaps() {
    PtpSettings.shutterSpeedMap.clear();
    PtpSettings.apertureMap.clear();
    PtpSettings.isoMap.clear();
  }

  /**
   * Replaces one public map with the values the camera reports: 1 is shutter speed, 2 is aperture
   * and 3 is ISO. For PtpUsbSessionV1, values missing from the static tables are dropped, so the
   * map can be smaller than values.
   */
  public static void fillPropertyMap(PtpDeviceListener listener, int property, int[] values) {

    switch (property) {
      case 1:
        if (CameraConfig.debug) Log.i(TAG, "fillPropertyMap: numericShutterSpeedMap");

        PtpSettings.shutterSpeedMap.clear();
        long startTime = System.currentTimeMillis();

        for (int value : values) {
          if (listener instanceof PtpUsbSessionV1) {

            if (PtpSettings.eosShutterSpeeds.get(value) != null)
              PtpSettings.shutterSpeedMap.put(value, PtpSettings.eosShutterSpeeds.get(value));
          } else {
            // numeric speeds by design of PTP typically are encoded as fractional: 16 numerator + 16 denominator
            long num = (value >> 16) & 0xFFFF;
            // 0x000100FA gives num 1 and den 250, which is 0.004 s.
            long den = value & 0xFFFF;

            // -1 and -2 are special values, not fractional speeds
            if (exposureTimeIn100us(listener))
              PtpSettings.shutterSpeedMap.put(value, value / 10000.0);
            else if (value != -1 && value != -2)
              PtpSettings.shutterSpeedMap.put(value, (double) num / (double) den);
          }
        }

        if (CameraConfig.debug)
          Log.i(TAG, "filled PropertyMap : " + PtpNames.getPropertyName(property) + ", entries: " + PtpSettings.shutterSpeedMap.size() + " in [ms] " + (System.currentTimeMillis() - startTime));
        break;
      case 2:
        if (CameraConfig.debug) Log.i(TAG, "fillPropertyMap: numericApertureValueMap");

        PtpSettings.apertureMap.clear();
        // numeric Map, must be scaled by division 100
        for (int value : values) {
          // Here V1 values are opaque codes looked up in apertures, while others carry the
          // f-number times 100: 560 becomes 5.6.
          if (listener instanceof PtpUsbSessionV1) {
            if (PtpSettings.apertures.get(value) != null)
              PtpSettings.apertureMap.put(value, PtpSettings.apertures.get(value));
          } else
            PtpSettings.apertureMap.put(value, ((double) value) / 100.0);
        }
        if (CameraConfig.debug)
          Log.i(TAG, "filled PropertyMap : " + PtpNames.getPropertyName(property) + ", entries: " + PtpSettings.apertureMap.size());
        break;
      case 3:
        if (CameraConfig.debug) Log.i(TAG, "fillPropertyMap: numericIsoSpeedMap");
        PtpSettings.isoMap.clear();
        for (int value : values) {
          if (listener instanceof PtpUsbSessionV1) {
            if (PtpSettings.isoValues.get(value) != null)
              PtpSettings.isoMap.put(value, PtpSettings.isoValues.get(value));

          } else {
            PtpSettings.isoMap.put(value, (double) value);
          }
        }
        if (CameraConfig.debug)
          Log.i(TAG, "filled PropertyMap : " + PtpNames.getPropertyName(property) + ", entries: " + PtpSettings.isoMap.size());

        break;
      default:
        if (CameraConfig.debug)
          Log.i(TAG, "fillPropertyMap : " + PtpNames.getPropertyName(property) + " map not present!");
        break;
    }
  }

  // property 1 mapped to the standard ExposureTime (0x500D) counts 0.1 ms, not a packed fraction
  private static boolean exposureTimeIn100us(PtpDeviceListener listener) {
    return listener instanceof PtpSessionExtended
        && Integer.valueOf(20493).equals(((PtpSessionExtended) listener).propertyIds.get(1));
  }

  // find the nearest key in the map
  public static int findNearestKey(final Map<Integer, Double> map, final double mapValue) {
    // An exact value match wins first. Otherwise the entry with the smallest ratio to mapValue
    // wins. The result is 0 for an empty map or when every ratio is 1000 or more.
    int key = 0;
    double currentDelta = 1000.0; // should be "large"

    // if map contains the value we can first scan that value
    if (map.containsValue(mapValue)) {
      // Among entries with equal values, whichever the HashMap yields first is returned.
      for (Map.Entry<Integer, Double> entry : map.entrySet()) {
        if (entry == null)
          Log.d(TAG, "entry == null!");
        if (entry.getValue() == null)
          Log.d(TAG, "entry.getValue() == null! for key: " + entry.getKey());
        if (entry.getValue().equals(mapValue)) {
          key = entry.getKey();
          return key;
        }
      }
    }

    // maps are not sorted, so it makes sense to compare each value
    for (Map.Entry<Integer, Double> entry : map.entrySet()) {
      double value = entry.getValue();
      // A ratio rather than a difference treats 1/4000 vs 1/2000 like 1 vs 2. For 5.6, the
      // candidate 4.0 gives 1.4 and 8.0 gives about 1.43, so 4.0 wins.
      double delta = Math.max(value, mapValue) / Math.min(value, mapValue);

      if (delta < currentDelta) {
        currentDelta = delta;
        key = entry.getKey();
      }
    }
    return key;
  }

  // here the physical decision is taken!
  // value is translated to the lowest key that matches perfectly or the lowest delta between key + value
  public static int setAperture(PtpDeviceListener camera, double aperture) {
    // -1 is returned for a null camera. A listener that is neither session type still sends -1.
    int key = -1;

    if (camera == null) {
      if (CameraConfig.debug) Log.i(TAG, "PtpSettings.setAperture: Camera == null!");
      return key;
    }

    if (camera instanceof PtpUsbSessionV1) {
      if (PtpSettings.apertureMap.isEmpty())
        key = PtpSettings.findNearestKey(apertures, aperture);
      else
        key = PtpSettings.findNearestKey(apertureMap, aperture);
    } else if (camera instanceof PtpSessionExtended) {
      // With no reported map, the key is the f-number times 100: 5.6 becomes 560.
      if (PtpSettings.apertureMap.isEmpty())
        key = (int) Math.round(aperture * 100.0);
      else
        key = PtpSettings.findNearestKey(apertureMap, aperture);
    }

    camera.setProperty(2, key);
    if (CameraConfig.debug)
      Log.i(TAG, String.format("setAperture %.1f, value: %1d, 0x%02X", aperture, key, key));
    return key;
  }

  public static int placeholderIndex(String placeholder) {
    // placeholder to document what's going on
    return -1;
  }

  /**
   * qualityString must not be null. The form "D size raw fine" needs three integer fields, or a
   * parse or index exception propagates.
   */
  public static void setEosImageQuality(PtpUsbSessionV1 camera, String qualityString) {
    String str = qualityString.toUpperCase().trim();
    int raw = 3;
    int quality = 2;
    // one image, or two for RAW+JPEG
    int imageCount = 1;

// deep-debugging
    if (str.startsWith("D")) {
      String[] fields = str.split(" ");
      int size = Integer.parseInt(fields[1]);
      int rawField = Integer.parseInt(fields[2]);
      int fineField = Integer.parseInt(fields[3]);
      // A raw field above 4 is shifted by 8, so 5 is sent as 13.
      if (rawField > 4) {
        rawField += 8;
      }
      camera.setImageFormat(size, rawField, fineField, 1);
      Log.d(TAG, "* setEOSImgQualDebug s:" + size + " r:" + rawField + " f:" + fineField);
    } else {
      boolean rawOn = str.startsWith("R");
      // "CR" keeps 3, "R" gives 6, anything else 1
      if (!str.startsWith("CR")) {
        raw = rawOn ? 6 : 1;
      }
      boolean rawPlusJpg = str.contains("+");

      // Only the text after "+" is read for size, so "RAW+M" gives quality 1.
      if (rawPlusJpg) {
        str = str.substring(str.indexOf("+") + 1);
        imageCount = 2;
      }

      boolean fine = str.contains("F");

      if (str.startsWith("S")) {
        if (str.startsWith("S1")) {
          quality = 14;
        } else if (str.startsWith("S1") || str.startsWith("S2")) {
          quality = 15;
        } else if (str.startsWith("S3")) {
          quality = 16;
        }
      } else {
        // Anything not starting with S or M, including L, gives 0.
        quality = str.startsWith("M") ? 1 : 0;
      }

      Log.d(TAG, "* setImageQuality, Quality: " + str + ", Raw: " + raw + ", Size: " + quality + ", fine: " + fine);
      camera.setImageFormat(quality, raw, fine, imageCount);
    }
  }

  public static int setAltImageQuality(PtpDeviceListener camera, String uiQuality) {
    int key = -1;
    String upQual = uiQuality.toUpperCase();
    // uiQuality must be non-empty, or substring(1) throws.
    boolean fine = upQual.contains("FINE") || upQual.substring(1).startsWith("F");
    boolean norm = upQual.contains("NORM") || upQual.substring(1).startsWith("N");
    int quality = fine ? 2 : 0;

    // Normal overrides fine when both are present.
    quality = norm ? 1 : quality;

    // R gives 5 with a "+" and 4 without, replacing the fine or normal value.
    if (upQual.startsWith("R")) {
      quality = upQual.contains("+") ? 5 : 4;
      camera.setProperty(0x5004, quality);
    }
    if (upQual.startsWith("L")) {
      placeholderIndex("L");
      // a bare "L" selects 2
      if (upQual.length() == 1)
        quality = 2;
      camera.setProperty(0x5004, quality);
    }
    if (upQual.startsWith("M")) {
      placeholderIndex("M");
      // a bare "M" selects 1
      if (upQual.length() == 1)
        quality = 1;
      camera.setProperty(0x5004, quality);
    }
    // S keeps the fine or normal value with no bare-letter default, so a bare "S" sends 0.
    if (upQual.startsWith("S")) {
      placeholderIndex("S");
      camera.setProperty(0x5004, quality);
    }
    // key is never reassigned, so the result is always -1.
    return key;
  }

  public static void setImageQuality(PtpDeviceListener camera, String uiQuality) {
    if (camera == null) {
      return;
    }

    if (camera instanceof PtpUsbSessionV1) {
      PtpSettings.setEosImageQuality((PtpUsbSessionV1) camera, uiQuality);
    } else if (camera instanceof PtpSessionExtended) {
      PtpSettings.setAltImageQuality(camera, uiQuality);
    }
  }

  // EOS: 8 steps per EV, others: 1/3 EV steps scaled by 333.3333
  public static int setExposureCompensation(PtpDeviceListener camera, double eV) {
    // Input is clipped to -5..5 EV before encoding.
    int key = -1;
    // no informed solution: clip to -5..5
    if (eV < -5.0)
      eV = -5.0;
    if (eV > 5.0)
      eV = 5.0;

    if (camera == null) {
      if (CameraConfig.debug) Log.i(TAG, "PtpSettings.setExposure: Camera == null!");
      return key;
    }
    if (camera instanceof PtpUsbSessionV1) {
      // 8 units per EV, kept as a two's-complement low byte: -1 EV gives -8, sent as 0xF8.
      key = (int) Math.round(8.0 * eV);

      key = key & 0x000000ff;
    } else if (camera instanceof PtpSessionExtended) {
      double stepUnits = 333.3333; // per 1/3 EV step
      // Rounds to the nearest 1/3 EV step. +1 EV gives 3 steps, 999.9999, then 1000. -1/3 EV gives
      // -333, masked to 0xFEB3.
      double mult = stepUnits * Math.round(3 * eV);
      key = (int) Math.round(mult) & 0x0000ffff;
    }
    camera.setProperty(16, key);
    if (CameraConfig.debug)
      Log.i(TAG, String.format("setISO %.1f, value: %1d, 0x%02X", eV, key, key));

    return key;
  }

  // here the physical decision is taken!
  // value is translated to the lowest key that matches perfectly or the lowest delta between key + value
  public static int setIso(PtpDeviceListener camera, double iso) {
    int key = -1;

    if (camera == null) { // otherwise we can expect an error inside setProperty
      if (CameraConfig.debug) Log.i(TAG, "PtpSettings.setISO: Camera == null!");
      return key;
    }

    if (camera instanceof PtpUsbSessionV1) {
      // For V1, ISO at or below 1.0 sends key 0 without a lookup.
      if (iso > 1.0) {
        if (PtpSettings.isoMap.isEmpty())
          key = PtpSettings.findNearestKey(isoValues, iso);
        else
          key = PtpSettings.findNearestKey(isoMap, iso);
      } else {
        key = 0;
      }
    } else if (camera instanceof PtpSessionExtended) {
      // With no reported map, ISO is truncated: 400.7 becomes 400.
      if (PtpSettings.isoMap.isEmpty())
        // assume values returned are ISO
        key = (int) iso;
      else
        key = PtpSettings.findNearestKey(isoMap, iso);
    }
    camera.setProperty(3, key);
    if (CameraConfig.debug)
      Log.i(TAG, String.format("setISO %.1f, value: %1d, 0x%02X", iso, key, key));

    return key;
  }

  // here the physical decision is taken!
  // value is translated to the lowest key that matches perfectly or the lowest delta between key + value
  public static int setShutterSpeed(PtpDeviceListener camera, double shutterSpeedSec) {
    int key = -1;

    long startTime = System.currentTimeMillis();

    if (camera == null) { // otherwise we can expect an error inside setProperty
      if (CameraConfig.debug) Log.i(TAG, "PtpSettings.setShutterSpeed: Camera == null!");
      return key;
    }

    if (camera instanceof PtpUsbSessionV1) {
      if (PtpSettings.shutterSpeedMap.isEmpty())
        key = PtpSettings.findNearestKey(eosShutterSpeeds, shutterSpeedSec);
      else
        key = PtpSettings.findNearestKey(shutterSpeedMap, shutterSpeedSec);
    } else if (camera instanceof PtpSessionExtended) {
      // The fallback keys use the packed numerator/denominator layout, or 0.1 ms for ExposureTime.
      if (PtpSettings.shutterSpeedMap.isEmpty())
        key = exposureTimeIn100us(camera) ? (int) Math.round(shutterSpeedSec * 10000.0)
            : PtpSettings.findNearestKey(altShutterSpeeds, shutterSpeedSec);
      else
        key = PtpSettings.findNearestKey(shutterSpeedMap, shutterSpeedSec);
    }

    // Property code 1 matches fillPropertyMap case 1.
    camera.setProperty(1, key);
    if (CameraConfig.debug) {
      Log.i(TAG, String.format("setShutterSpeed %.3f s, value: %1d, 0x%02X", shutterSpeedSec, key, key));
    }

    return key;
  }
}
