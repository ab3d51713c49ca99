package unnamed;

public final class NmeaParser
{

    public NmeaParser()
    {
        fieldCount = 0;
        fieldPosition = 0;
        fieldEnd = 0;
        listener = null;
        hasRmc = false;
        hasGga = false;
    }

    /**
     * Only lines longer than 40 characters starting with $GPRMC or $GPGGA are handled; anything
     * else is ignored, and errors are logged instead of thrown.
     */
    public final void parse(String s)
    {
        try
        {
            if(s.length() > 40)
                if(s.startsWith("$GPRMC"))
                    handleSentence(s, true);
                else
                if(s.startsWith("$GPGGA"))
                    handleSentence(s, false);
        }
        catch(Exception exception)
        {
            MapCanvas.logError((new StringBuffer()).append(" sentence: ").append(exception.toString()).toString());
        }
    }

    private void handleSentence(String s, boolean flag)
    {
        // Takes the two checksum characters after '*', assuming the line ends with one trailing
        // character such as '\r'.
        String s1 = s.substring(s.length() - 3, s.length() - 1);
        if(!checksumValid(s, s1))
            return;
        if(fix == null)
            fix = new GpsFix();
        sentence = splitFields(s);
        if(flag)
        {
            // RMC fields 3 to 6 hold latitude, N/S, longitude and E/W; southern and western values
            // are negated.
            fix.lat = parseCoordinate(sentence[3]);
            if(sentence[4].equalsIgnoreCase("S"))
                fix.lat *= -1D;
            fix.lon = parseCoordinate(sentence[5]);
            if(sentence[6].equalsIgnoreCase("W"))
                fix.lon *= -1D;
            try
            {
                if(sentence[7] != null && sentence[7].length() > 0)
                    fix.setSpeedKnots(Double.parseDouble(sentence[7]));
                else
                    fix.setSpeedKnots(-1D);
            }
            catch(Exception exception)
            {
                MapCanvas.logError((new StringBuffer()).append(" groundspeed ").append(exception.toString()).toString());
                fix.setSpeedKnots(-1D);
            }
            try
            {
                if(sentence[8] != null && sentence[8].length() > 0)
                    fix.heading = Double.parseDouble(sentence[8]);
                else
                    fix.heading = -1D;
            }
            catch(Exception exception1)
            {
                MapCanvas.logError((new StringBuffer()).append(" coursemadegood ").append(exception1.toString()).toString());
                fix.heading = -1D;
            }
            // A fix is reported only once both an RMC and a GGA sentence have arrived, in either
            // order.
            hasRmc = true;
        } else
        {
            try
            {
                if(sentence[6] != null && sentence[6].length() > 0)
                    fix.quality = Integer.parseInt(sentence[6]);
                else
                    fix.quality = 0;
            }
            catch(Exception exception2)
            {
                MapCanvas.logError((new StringBuffer()).append(" quality ").append(exception2.toString()).toString());
                fix.quality = 0;
            }
            try
            {
                if(sentence[7] != null && sentence[7].length() > 0)
                    fix.satellites = Integer.parseInt(sentence[7]);
                else
                    fix.satellites = 0;
            }
            catch(Exception exception3)
            {
                MapCanvas.logError((new StringBuffer()).append(" satellite ").append(exception3.toString()).toString());
                fix.satellites = 0;
            }
            try
            {
                if(sentence[9] != null && sentence[9].length() > 0)
                    fix.altitude = Double.parseDouble(sentence[9]);
                else
                    fix.altitude = -1D;
            }
            catch(Exception exception4)
            {
                MapCanvas.logError((new StringBuffer()).append(" altitude ").append(exception4.toString()).toString());
                fix.altitude = -1D;
            }
            // A GGA with zero in field 6 does not count, so the pair waits for a later GGA.
            if(fix.quality > 0)
                hasGga = true;
        }
        if(hasGga && hasRmc)
        {
            // The fix quality becomes a 0/1 validity flag: 1 only when speed and altitude are known
            // and at least 3 satellites are used.
            if(Double.isNaN(fix.speed) || fix.speed == -1D || fix.altitude == -1D || Double.isNaN(fix.altitude) || fix.satellites < 3)
                fix.quality = 0;
            else
                fix.quality = 1;
            if(listener != null)
                listener.onLocationFix(fix);
            hasRmc = false;
            hasGga = false;
            // Clearing the fix makes the next pair fill a fresh object, so the listener's copy is
            // not changed afterwards.
            fix = null;
        }
    }

    /**
     * Converts ddmm.mmmm or dddmm.mmmm to degrees; "4807.038" gives 48 + 7.038/60 = 48.1173. A
     * missing separator gives 0.
     */
    private static double parseCoordinate(String s)
    {
        double d1 = 0.0D;
        try
        {
            double d2 = 0.0D;
            int i1 = 0;
            if((i1 = s.indexOf(".")) == -1)
                i1 = s.indexOf(",");
            if(i1 > 0)
            {
                d1 = Double.parseDouble(s.substring(0, i1 - 2));
                d2 = Double.parseDouble(s.substring(i1 - 2));
                d1 += d2 / 60D;
            }
        }
        catch(Exception exception)
        {
            d1 = 0.0D;
            MapCanvas.logError((new StringBuffer()).append(" convertdata: ").append(exception.toString()).toString());
        }
        return d1;
    }

    // XOR of all characters between '$' and '*', compared as hex with the given checksum
    private static boolean checksumValid(String s, String s1)
    {
        // Starting from zero, the first character is assigned and the rest are XORed, which gives
        // the same result as XORing all of them.
        byte byte0 = 0;
        String s2 = s.substring(1, s.indexOf("*"));
        char ac[] = s2.toCharArray();
        for(int i1 = 0; i1 < ac.length; i1++)
            if(byte0 == 0)
                byte0 = (byte)(ac[i1] & 0xff);
            else
                byte0 ^= (byte)(ac[i1] & 0xff);

        // A single hex digit is padded to two so it matches the two-character checksum.
        String s3 = Integer.toHexString(byte0);
        if(s3.length() == 1)
            s3 = (new StringBuffer()).append("0").append(s3).toString();
        return s1.equalsIgnoreCase(s3);
    }

    private String[] splitFields(String s)
    {
        fieldEnd = 0;
        fieldPosition = 0;
        // Counts commas; fields are cut only up to each comma, so the text after the last comma
        // (checksum part) is dropped.
        for(fieldCount = 0; (fieldPosition = s.indexOf(",", fieldPosition)) >= 0; fieldCount++)
        {
            fieldPosition++;
        }

        sentence = new String[fieldCount];
        fieldPosition = 0;
        for(int i1 = 0; i1 < fieldCount && (fieldEnd = s.indexOf(",", fieldPosition)) >= 0; i1++)
        {
            sentence[i1] = s.substring(fieldPosition, fieldEnd);
            fieldPosition = fieldEnd + 1;
        }

        return sentence;
    }

    private String sentence[];
    private GpsFix fix;
    private int fieldCount;
    private int fieldPosition;
    private int fieldEnd;
    public MapCanvas listener;
    private boolean hasRmc;
    private boolean hasGga;
}
