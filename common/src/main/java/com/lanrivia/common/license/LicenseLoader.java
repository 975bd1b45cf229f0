/*
 * Finds a site license file in one of several places, in a fixed order, reads it whole, and parses
 * it into the inherited values map and the serialNumbers and activationKeys arrays. ensureLoaded
 * calls readContent, which opens a stream with openLicenseStream and decodes it to a string with
 * readStream. The parser then walks the text line by line, using a state set by bracketed section
 * headers. If an explicit file is given, it is the only source tried. Otherwise the search covers
 * the licenseFileLocations entries, then the install location, the configuration location, two
 * install-relative paths and an operating-system folder.
 */
package com.lanrivia.common.license;

import com.lanrivia.common.activation3.ActivationKey;
import com.lanrivia.common.activation3.SerialNumber;
import com.lanrivia.common.codec.Base32Util;
import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.ISerialNumber;
import com.lanrivia.common.userinfo.LayeredUserInfo;
import com.lanrivia.eclipse.debug.Logger;
import com.lanrivia.eclipse.util.PluginUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;

public class LicenseLoader extends LayeredUserInfo {
    public static final String
    productKeyName      = Base32Util.decodeKeepingOthers( "9VXT6RPPXKEHRGEE" ),
    licenseFileName     = Base32Util.decodeKeepingOthers( "9VXT6RPPKKVJFGEE" );

    /**
     * Tried in array order, each combined with SITE_LICENSE_FILE_NAME through
     * PluginUtilities.getUrl; the first non-null URL ends the search.
     */
    public static final String[] licenseFileLocations = {
        Base32Util.decodeKeepingOthers( "TV3TZR0MRMUJXGWE8BKAQ8A603H2408Y5W8U3QKP2N0KNHWFVDP99957C573C1DZXX6TRT1R2PMM" ),
        Base32Util.decodeKeepingOthers( "TV3TZR0MRMUJXGWE8BKAQ8A603H2408Y5W8U3QNQYNUKSHSFPDP979H7J533" ),
        Base32Util.decodeKeepingOthers(                          "TV3TZR0MRMUJXGWE8BKAQ8A603H2408Y5W8U3Q5QYNWKRHWF"     ),
        Base32Util.decodeKeepingOthers(                           "TV3TZR0M1M3JYGDECCRAC886D422D0"                        )
    };

    /**
     * Both paths end in SITE_LICENSE_FILE_NAME and are resolved against the install URL. They are
     * tried only after the install root and the configuration directory.
     */
    private static final String
    configRelativePath  = Base32Util.decodeKeepingOthers( "TV3T0RQPRMMJZGUE8BSAC8G6D4E0" ) + SITE_LICENSE_FILE_NAME,
    altRelativePath     = Base32Util.decodeKeepingOthers( "6V0T7RRPRMUJXGTC" ) + SITE_LICENSE_FILE_NAME;

    /**
     * Each successful source passes logEventId, one of these messages and the chosen file or URL
     * to Base32Util.printDebug, which records where the license came from.
     */
    private static final String
    logEventId              = Base32Util.decodeKeepingOthers( "8VTTMQNPRMUJJGBBTCEAQ866119240WYWW3U6SQQJJMKNHPFDD"          ),
    fileSourceMessage       = Base32Util.decodeKeepingOthers(                                 "AVTT5R4PHHKJMGNECC"            ),
    classpathSourceMessage  = Base32Util.decodeKeepingOthers(                                 "6V0T7RRPRMUJDDFEGCHA88"        ),
    installSourceMessage    = Base32Util.decodeKeepingOthers(                             "VVRTYRTPYMZJGGBBGCKAP8N6039270VVVWYU5SMMPNQKRHFF" ),
    configSourceMessage     = Base32Util.decodeKeepingOthers(               "VVRTYRTPYMZJGGBBACMAH8768442G0BYSV9UWS0QXNGGYFCCCDFBP944657381ZZ"   ),
    installSubdirSourceMessage = Base32Util.decodeKeepingOthers(            "VVRTYRTPYMZJGGBBACMAH8768442G0BYSV9UWS0QXNGGZFCCCDFBP944657381ZZ"   ),
    installAltSourceMessage = Base32Util.decodeKeepingOthers(                   "VVRTYRTPYMZJGGBBQCHAR88684B2E0VV3WYUQSQQXN0KHHCCEDFBG977"           ),
    systemFolderSourceMessage = Base32Util.decodeKeepingOthers(                        "5V7TNN3PYMJJEGJEDCEA6833546270YY"                              );

    /**
     * When non-null, this file is the only source tried. When null, the full search runs.
     */
    public java.io.File file;

    public LicenseLoader( java.io.File file ){
        super( null );
        this.file = file;
    }

    /**
     * A non-null values map means loading already happened. A null result from readContent still
     * leaves the map and the NONE arrays set, so a failed search is not retried by this object.
     */
    protected void ensureLoaded(){
        if( values != null )
            return;

        values              = new HashMap();
        serialNumbers   = ISerialNumber.NONE;
        activationKeys  = IActivationKey.NONE;

        String content = readContent();
        if( content == null )
            return;

        // The state starts at LOOKING_FOR_SOMETHING and changes only at recognized section
        // headers. It decides what each following content line becomes.
        final int LOOKING_FOR_SOMETHING = 0;
        final int LOOKING_FOR_SERIAL_NUMBER = 1;
        final int LOOKING_FOR_ACTIVATION_KEY = 2;

        int state = LOOKING_FOR_SOMETHING;
        List serials = new ArrayList(),
            keys = new ArrayList();
        LineNumberReader reader = new LineNumberReader( new StringReader( content ));
        while( true ){
            String line;
            try {
                line = reader.readLine();
            } catch( IOException e ){
                // The reader is backed by an in-memory string; any IOException just ends parsing
                // and keeps what was collected.
                break;
            }
            if( line == null )
                break;

            String trimmed = line.trim();
            // Blank lines and lines starting with '#' are skipped in every state.
            if( trimmed.length() == 0 || trimmed.charAt( 0 ) == '#' ){
                continue;
            }

            // A recognized header holds for all lines up to the next header. An unrecognized one
            // is logged and leaves the state unchanged, so the lines after it still go to the
            // previous section.
            if( trimmed.charAt( 0 ) == '[' ){
                if( trimmed.equals( SERIAL_NUMBERS_SECTION_HEADER ))
                    state = LOOKING_FOR_SERIAL_NUMBER;
                else if( trimmed.equals( ACTIVATION_KEYS_SECTION_HEADER ))
                    state = LOOKING_FOR_ACTIVATION_KEY;
                else
                    Logger.log( Base32Util.decodeKeepingOthers( "CU2TXRYPXM3JSGBBTCAA68N684C290VVZWUUNRPQNNZKEEKFPD88G9B73533A1DZXXSSUTVRWPMMFFTEBBKCEAH8661162207Y6W7USSPQBKGG" ) + trimmed );

                continue;
            }

            switch( state ){
                // Map entries are accepted only before the first recognized header, since no
                // header switches back to this state. A line without '=' is logged and dropped.
                // For example, "name = x=y" gives key "name" and value "x=y".
                case LOOKING_FOR_SOMETHING :
                    int equalsPos = trimmed.indexOf( '=' );
                    if( equalsPos == -1 ){
                        Logger.log( Base32Util.decodeKeepingOthers( "WUCT2RPPJM0JGGDE99GA88T6G2K2WZ5YCWUUPP1QHMQKXHCCHDMB66E79513118ZBXVVQQSRTPUMJJDDRC99HAC8F644ZZ400Y5W4U5SQQMN9HEE" ) + trimmed );
                        break;
                    }

                    String key      = trimmed.substring( 0, equalsPos ).trim(),
                           value    = trimmed.substring( equalsPos+1 ).trim();

                    values.put( key, value );
                    break;

                case LOOKING_FOR_SERIAL_NUMBER :
                    // Inside a section, every remaining trimmed line becomes one key through its
                    // constructor, with no check for '='.
                    serials.add( new SerialNumber( trimmed ));
                    break;

                case LOOKING_FOR_ACTIVATION_KEY :
                    keys.add( new ActivationKey( trimmed ));
                    break;

                default :
                    Logger.log( Base32Util.decodeKeepingOthers( "0U2T8RJNUMPJFGBBTCSA47N644ZZB0UX9W8UWSZQQNGGRHKFBDBBJ9N75500213Z4XVVGRNN" ) + state );
                    state = LOOKING_FOR_SOMETHING;
                    break;
            }
        }
        // The arrays keep the order in which the keys appeared in the file.
        serialNumbers = (ISerialNumber[]) serials.toArray( new ISerialNumber[ serials.size() ] );
        activationKeys = (IActivationKey[]) keys.toArray( new IActivationKey[ keys.size() ] );
    }

    /**
     * Returns null both when no source was found (readStream turns a null stream into null) and
     * when reading failed; the failure is logged.
     */
    public String readContent(){
        try {
            InputStream in = openLicenseStream();
            return readStream( in );
        } catch( IOException e ){
            Logger.log( e );
            return null;
        }
    }

    /**
     * The first source that opens wins, and the caller gets the open stream (readStream closes
     * it). Returns null when nothing is found.
     */
    private InputStream openLicenseStream() throws FileNotFoundException, IOException {
        if( this.file != null ){
            if( this.file.exists() ){
                Base32Util.printDebug( logEventId, new Object[]{ fileSourceMessage, this.file });
                return new FileInputStream( this.file );
            }
            // A missing explicit file ends the search; no other location is tried.
            return null;
        }

        for( int i=0; i < licenseFileLocations.length; i++ ){
            String location = licenseFileLocations[ i ];
            URL url;
            try {
                url = PluginUtilities.getUrl( location, SITE_LICENSE_FILE_NAME );
            } catch( NoClassDefFoundError e ){
                continue;
            }
            if( url != null ){
                Base32Util.printDebug( logEventId, new Object[]{ classpathSourceMessage, url });
                return url.openStream();
            }
        }

        // The install URL is fetched once and reused below for the two install-relative paths. The
        // configuration directory is checked between the install root and those paths.
        URL url = getInstallUrl();
        if( url != null ){
            InputStream in = openResource( url, SITE_LICENSE_FILE_NAME );
            if( in != null ){
                Base32Util.printDebug( logEventId, new Object[]{ installSourceMessage, url });
                return in;
            }
        }

        URL configUrl = getConfigurationUrl();
        if( configUrl != null ){
            InputStream in = openResource( configUrl, SITE_LICENSE_FILE_NAME );
            if( in != null ){
                Base32Util.printDebug( logEventId, new Object[]{ configSourceMessage, configUrl });
                return in;
            }
        }

        if( url != null ){
            InputStream in = openResource( url, configRelativePath );
            if( in != null ){
                Base32Util.printDebug( logEventId, new Object[]{ installSubdirSourceMessage, url });
                return in;
            }
        }

        if( url != null ){
            InputStream in = openResource( url, altRelativePath );
            if( in != null ){
                Base32Util.printDebug( logEventId, new Object[]{ installAltSourceMessage, url });
                return in;
            }
        }

        File dir = null;

        // The operating system picks which system folder, if any, is checked last. Two
        // prefixes yield no candidate at all.
        String osName = System.getProperty( OS_NAME_KEY );
        if( osName.startsWith( OS_NAME_WINDOWS )){
            // The final else covers names starting with OS_NAME_MAC_OS_X and any unmatched system,
            // all of which use UNIX_CONFIG_DIRPATH.
            dir = new File( new File( WINDOWS_ROOT ), SITE_LICENSE_FILE_NAME );
        } else if( osName.startsWith( OS_NAME_OS2 )){
            dir = null;
        } else if(    osName.startsWith( OS_NAME_MAC )
                   && !osName.startsWith( OS_NAME_MAC_OS_X ))
        {
            dir = null;
        } else {
            dir = new File( new File( UNIX_CONFIG_DIRPATH ), SITE_LICENSE_FILE_NAME );
        }

        // A missing system-folder file returns null, which readContent passes on as null content.
        if( dir == null || !dir.exists())
            return null;

        Base32Util.printDebug( logEventId, new Object[]{ systemFolderSourceMessage, dir });
        return new FileInputStream( dir );
    }

    /**
     * A RuntimeException yields null without logging; any other exception is logged. Either way
     * the search moves on to the next source.
     */
    private URL getInstallUrl(){
        try {
            Location l = Platform.getInstallLocation();
            if( l == null )
                return null;
            else
                return l.getURL();
        } catch( RuntimeException e ){
            return null;
        } catch( Exception e ){
            Logger.log( e );
            return null;
        }
    }

    /**
     * Same handling as getInstallUrl, for the configuration location.
     */
    private URL getConfigurationUrl(){
        try {
            Location l = Platform.getConfigurationLocation();
            if( l == null )
                return null;
            else
                return l.getURL();
        } catch( RuntimeException e ){
            return null;
        } catch( Exception e ){
            Logger.log( e );
            return null;
        }
    }

    /**
     * The key is resolved by java.net.URL rules. For example, base "file:/opt/app/" with "sub/f"
     * gives "file:/opt/app/sub/f", but a base without a trailing slash has its last segment
     * replaced. FileNotFoundException means absent and returns null quietly; other IOExceptions,
     * including MalformedURLException, are logged.
     */
    private InputStream openResource( URL installUrl, String key ){
        try {
            URL url = new URL( installUrl, key );
            return url.openStream();
        } catch( FileNotFoundException e ){
            return null;
        } catch( IOException e ){
            Logger.log( e );
            return null;
        }
    }

    /**
     * Returns null for a null stream. Otherwise it decodes with Base32Util.CHARSET until read
     * returns -1. The stream is always closed, even when a read fails; a close error is logged,
     * not thrown, while read errors still reach the caller.
     */
    public static String readStream( InputStream in ) throws IOException {
        if( in == null )
            return null;
        try {
            InputStreamReader reader = new InputStreamReader( in, Base32Util.CHARSET );
            StringBuffer b = new StringBuffer();
            // The buffer size only sets how many characters each read takes; the result does not
            // depend on it.
            char[] buffer = new char[ 8192 ];
            for( int amount = 0; true; ){
                amount = reader.read( buffer );

                if( amount == -1 )
                    break;

                b.append( buffer, 0, amount );
            }

            return b.toString();
        } finally {
            try {
                in.close();
            } catch( IOException e ){
                Logger.log( e );
            }
        }
    }
}
