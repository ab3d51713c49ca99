/*
 * Turns NMEA text lines from a GPS receiver into GpsFix objects for the map listener. parse keeps
 * only RMC and GGA sentences, and handleSentence checks the checksum, splits the line and fills
 * one shared fix. RMC supplies position, speed and heading, while GGA supplies quality, satellites
 * and altitude. Only after both kinds have arrived, with a GGA of positive quality, is the fix
 * rated, passed on and dropped. Errors are logged and never leave parse.
 */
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

    public final void parse(String line)
    {
        try
        {
            // Lines of 40 characters or fewer are ignored, as are all other sentence types.
            if(line.length() > 40)
                if(line.startsWith("$GPRMC"))
                    handleSentence(line, true);
                else
                if(line.startsWith("$GPGGA"))
                    handleSentence(line, false);
        }
        catch(Exception exception)
        {
            MapCanvas.logError((new StringBuffer()).append(" sentence: ").append(exception.toString()).toString());
        }
    }

    private void handleSentence(String line, boolean isRmc)
    {
        // The two hex digits are taken from just before the last character, so the line is
        // expected to end with *hh plus one trailing character.
        String checksum = line.substring(line.length() - 3, line.length() - 1);
        if(!checksumValid(line, checksum))
            return;
        // The fix is kept across calls, so an RMC and a later GGA fill the same object; repeated
        // sentences of one kind overwrite its fields.
        if(fix == null)
            fix = new GpsFix();
        fields = splitFields(line);
        if(isRmc)
        {
            // fields[0] is the sentence tag, so for RMC, fields 3 to 8 are latitude, N/S,
            // longitude, E/W, speed in knots and course.
            fix.lat = parseCoordinate(fields[3]);
            if(fields[4].equalsIgnoreCase("S"))
                fix.lat *= -1D;
            fix.lon = parseCoordinate(fields[5]);
            if(fields[6].equalsIgnoreCase("W"))
                fix.lon *= -1D;
            try
            {
                if(fields[7] != null && fields[7].length() > 0)
                    fix.setSpeedKnots(Double.parseDouble(fields[7]));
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
                if(fields[8] != null && fields[8].length() > 0)
                    fix.heading = Double.parseDouble(fields[8]);
                else
                    fix.heading = -1D;
            }
            catch(Exception exception)
            {
                MapCanvas.logError((new StringBuffer()).append(" coursemadegood ").append(exception.toString()).toString());
                fix.heading = -1D;
            }
            hasRmc = true;
        } else
        {
            // For GGA, fields 6, 7 and 9 are fix quality, satellites in use and altitude; missing
            // values become 0 or -1.
            try
            {
                if(fields[6] != null && fields[6].length() > 0)
                    fix.quality = Integer.parseInt(fields[6]);
                else
                    fix.quality = 0;
            }
            catch(Exception exception)
            {
                MapCanvas.logError((new StringBuffer()).append(" quality ").append(exception.toString()).toString());
                fix.quality = 0;
            }
            try
            {
                if(fields[7] != null && fields[7].length() > 0)
                    fix.satellites = Integer.parseInt(fields[7]);
                else
                    fix.satellites = 0;
            }
            catch(Exception exception)
            {
                MapCanvas.logError((new StringBuffer()).append(" satellite ").append(exception.toString()).toString());
                fix.satellites = 0;
            }
            try
            {
                if(fields[9] != null && fields[9].length() > 0)
                    fix.altitude = Double.parseDouble(fields[9]);
                else
                    fix.altitude = -1D;
            }
            catch(Exception exception)
            {
                MapCanvas.logError((new StringBuffer()).append(" altitude ").append(exception.toString()).toString());
                fix.altitude = -1D;
            }
            // A GGA with quality 0 still updates the fix but does not count toward completion.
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
            // Resetting both flags and dropping the fix means each delivered fix comes from a
            // fresh RMC and GGA pair.
            hasRmc = false;
            hasGga = false;
            fix = null;
        }
    }

    /**
     * Converts NMEA ddmm.mmmm to decimal degrees, with minutes starting two digits before the
     * separator. Example: 4717.1234 gives 47 + 17.1234/60 = 47.28539. Empty text, no separator, or
     * fewer than three characters before it yields 0.
     */
    private static double parseCoordinate(String text)
    {
        double degrees = 0.0D;
        try
        {
            double minutes = 0.0D;
            int separator = 0;
            if((separator = text.indexOf(".")) == -1)
                separator = text.indexOf(",");
            if(separator > 0)
            {
                degrees = Double.parseDouble(text.substring(0, separator - 2));
                minutes = Double.parseDouble(text.substring(separator - 2));
                degrees += minutes / 60D;
            }
        }
        catch(Exception exception)
        {
            degrees = 0.0D;
            MapCanvas.logError((new StringBuffer()).append(" convertdata: ").append(exception.toString()).toString());
        }
        return degrees;
    }

    // XOR of all characters between '$' and '*', compared as hex with the given checksum
    private static boolean checksumValid(String line, String checksum)
    {
        // Taking the first character as it is and XORing the rest equals a plain XOR. Example:
        // body AB gives 0x41 ^ 0x42 = 0x03, padded to 03 and compared ignoring case.
        byte sum = 0;
        String body = line.substring(1, line.indexOf("*"));
        char chars[] = body.toCharArray();
        for(int i = 0; i < chars.length; i++)
            if(sum == 0)
                sum = (byte)(chars[i] & 0xff);
            else
                sum ^= (byte)(chars[i] & 0xff);

        String computed = Integer.toHexString(sum);
        if(computed.length() == 1)
            computed = (new StringBuffer()).append("0").append(computed).toString();
        return checksum.equalsIgnoreCase(computed);
    }

    /**
     * Keeps only the pieces that end at a comma, so fields[i] is the text before comma i+1, and
     * the part after the last comma, which holds the checksum, is dropped. Empty fields become
     * empty strings.
     */
    private String[] splitFields(String line)
    {
        fieldEnd = 0;
        fieldPosition = 0;
        for(fieldCount = 0; (fieldPosition = line.indexOf(",", fieldPosition)) >= 0; fieldCount++)
        {
            fieldPosition++;
        }

        fields = new String[fieldCount];
        fieldPosition = 0;
        for(int i = 0; i < fieldCount && (fieldEnd = line.indexOf(",", fieldPosition)) >= 0; i++)
        {
            fields[i] = line.substring(fieldPosition, fieldEnd);
            fieldPosition = fieldEnd + 1;
        }

        return fields;
    }

    private String fields[];
    private GpsFix fix;
    private int fieldCount;
    private int fieldPosition;
    private int fieldEnd;
    public MapCanvas listener;
    private boolean hasRmc;
    private boolean hasGga;
}
