/*
 * Reads and writes a license file of "key=value" lines and comma-separated product key lists,
 * stored by default under the user's home directory. The first call to ensureLoaded fills the
 * inherited values map and the serialNumbers and activationKeys arrays, and later calls are
 * no-ops. saveContent writes those same fields back: map entries first, then one product key per
 * line. parse reads each of those key lines as a one-item product list, so a saved file loads back
 * into the same map and arrays.
 */
package com.lanrivia.common.license;

import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.ILicenseFile;
import com.lanrivia.common.core.IProductKey;
import com.lanrivia.common.core.ISerialNumber;
import com.lanrivia.common.core.Products;
import com.lanrivia.common.userinfo.LayeredUserInfo;
import com.lanrivia.eclipse.debug.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.Path;

public class LicenseFile extends LicenseUserInfo implements ILicenseFile {

    /**
     * Decoded once when the class loads; the same name is used in the home directory and in the
     * Mac subdirectory.
     */
    private static final String fileName = com.lanrivia.common.codec.Base32Util.decodeKeepingOthers( "0U2T5R4PGKUJYGJE8BSAC8G6D4G2AYDYWW8U7S1NVNQKFHFFPDSB99" );

    private final File file;

    /**
     * The location is fixed here by defaultFile at construction, not looked up again on each load
     * or save.
     */
    public LicenseFile(){
        this( defaultFile() );
    }

    /**
     * Prefers an existing file in the base directory. On Mac it falls back to a subdirectory,
     * creating that subdirectory if needed.
     */
    private static File defaultFile(){
        // The base directory is read from the system property named by
        // LayeredUserInfo.USER_HOME_KEY.
        Path path = new Path( System.getProperty( LayeredUserInfo.USER_HOME_KEY ));

        File file = path.append( fileName ).toFile();
        // An existing file in the base directory wins on every platform, so on Mac a file already
        // there is still used. On other systems the base-directory path is returned even when the
        // file is absent.
        if( file.exists() )
            return file;

        // fall back to a subdirectory, creating it when needed

        if( !System.getProperty( OS_NAME_KEY ).startsWith( OS_NAME_MAC ))
            return file;

        // Reached only on Mac when the base-directory file is absent. If the subdirectory is
        // missing and mkdirs fails, the base-directory path is returned instead.
        File alternate = path.append( MAC_PREFERENCES_DIRPATH ).toFile();
        if(    !alternate.exists()
            && !alternate.mkdirs())
        {
            return file;
        }

        // This file may not exist yet; saveContent creates it inside the subdirectory, which now
        // exists.
        alternate = new File( alternate, fileName );
        return alternate;
    }

    /**
     * The file need not exist: ensureLoaded treats a missing file as empty, and saveContent
     * creates it.
     */
    public LicenseFile( File file ){
        super( null );
        this.file = file;
    }

    /**
     * A null values map marks "not loaded yet". The defaults are set before any I/O, so a missing
     * or unopenable file leaves an empty map and the NONE arrays, and is never read again by this
     * object.
     */
    protected void ensureLoaded(){
        if( values != null )
            return;

        values              = new HashMap();
        serialNumbers   = ISerialNumber.NONE;
        activationKeys  = IActivationKey.NONE;
        if( !file.exists())
            return;

        FileInputStream in;
        try {
            in = new FileInputStream( file );
        } catch( FileNotFoundException e ){
            Logger.log( new StringBuffer()
                .append( "Failed to open file: " )
                .append( file.getPath() )
                .toString(),
                e );
            return;
        }

        // Keys are gathered in lists and turned into arrays in the finally block, so after an
        // IOException the lines parsed so far are kept in both the map and the arrays.
        Collection serverSerialNumbers  = new ArrayList(),
                   serverActivationKeys = new ArrayList();
        try {
            parse( in, values, serverSerialNumbers, serverActivationKeys );
        } catch( IOException e ){
            Logger.log( e );
        } finally {
            serialNumbers = (ISerialNumber[]) serverSerialNumbers.toArray( new ISerialNumber[ serverSerialNumbers.size() ]);
            activationKeys = (IActivationKey[]) serverActivationKeys.toArray( new IActivationKey[ serverActivationKeys.size() ]);

            try {
                // A close failure is only logged; the data already loaded stays in place.
                in.close();
            } catch( IOException e ){
                Logger.log( new StringBuffer()
                    .append( "Failed to close file: " )
                    .append( file.getPath() )
                    .toString(),
                    e );
            }
        }
    }

    /**
     * Each line is trimmed, and any line with an '=' is a map entry, even if it also holds commas.
     * Every other line is a product key list. A later duplicate key overwrites the earlier value.
     */
    private static void parse(
                InputStream in,
                Map values,
                Collection serialNumbers,
                Collection activationKeys )
        throws IOException
    {
        LineNumberReader reader = new LineNumberReader( new InputStreamReader( new BufferedInputStream( in )));
        for( String line = null; true; ){
            line = reader.readLine();
            if( line == null )
                break;

            line = line.trim();

            // The split is at the first '='. For example, "a = b=c" gives key "a" and value "b=c".
            int pos = line.indexOf( '=' );
            if( pos > -1 ){
                String key      = line.substring( 0, pos ).trim(),
                       value    = line.substring( pos+1 ).trim();
                values.put( key, value );
                continue;
            }

            // comma separated product keys, each optionally followed by a parenthesized note
            while( true ){
                // Trace of "K1 (note), K2": the comma is at index 9, so the id is "K1 (note)",
                // then "K1" once the parenthesized part is cut. The rest, " K2", has no comma, so
                // from becomes its length, the id is "K2", and the loop ends.
                int from = line.indexOf( ',' );
                if( from == -1 )
                    from = line.length();

                String productId = line.substring( 0, from ).trim();
                pos = productId.indexOf( '(' );
                if( pos > -1 )
                    productId = productId.substring( 0, pos ).trim();

                // The key is sorted by its runtime type, and anything that is neither type is
                // dropped. A blank line also reaches this call, with an empty id.
                IProductKey product = Products.newProductKey( productId );

                if( product instanceof ISerialNumber )
                    serialNumbers.add( product );
                else if( product instanceof IActivationKey )
                    activationKeys.add( product );

                if( from == line.length() )
                    break;

                // Skips the comma and keeps the rest. The loop ends once no comma remains.
                line = line.substring( from+1 );
            }
        }
    }

    /**
     * Truncates the file and writes the map entries as "key=value" in HashMap iteration order.
     * Then it writes each serial number and activation key on its own line. Returns false only
     * when the file cannot be opened for writing.
     */
    public boolean saveContent(){
        PrintWriter writer;
        try {
            writer = new PrintWriter( new OutputStreamWriter( new BufferedOutputStream( new FileOutputStream( file ))));
        } catch( FileNotFoundException e ){
            Logger.log( new StringBuffer()
                .append( "Failed to write to file: " )
                .append( file.getPath() )
                .toString(),
                e );
            return false;
        }

        Iterator i = values.entrySet().iterator();
        while( i.hasNext() ){
            Map.Entry entry = (Map.Entry) i.next();
            writer.print( entry.getKey());
            writer.print( '=' );
            writer.println( entry.getValue());
        }

        for( int j=0; j < serialNumbers.length; j++ )
            writer.println( serialNumbers[ j ].getText());

        for( int j=0; j < activationKeys.length; j++ )
            writer.println( activationKeys[ j ].getText());

        // Closing flushes the buffered writer; before this the entries may not have reached the
        // file.
        writer.close();
        return true;
    }
}
