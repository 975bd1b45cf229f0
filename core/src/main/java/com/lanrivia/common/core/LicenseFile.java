package com.lanrivia.common.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.PluginVersionIdentifier;

/**
* This class provides a mechanism to read, modify, add and save values to the
* license file. It provides means to add and remove product license activation
* keys.  It also provides access to user properties such as email address, 
* phone number, etc.
*/
public class LicenseFile
{
// { CLASS LEVEL
	//
	// The license file holds, in this order and separated by blank lines:
	// the key/value pairs, the hardware addresses, the serial numbers and
	// the activation keys. The whole content is encoded and followed by a CRC.
	//
	
	private static final String ACTIVATION_KEYS_SECTION_HEADER = LicenseUtil.decode("JUPSPR4PRM2JCFWEGCMAH8D544P2E0QX");
	private static final String SERIAL_NUMBERS_SECTION_HEADER = LicenseUtil.decode("JU7TRR2PRMEHQGRDVCJA5766H4G2SZ");

	private static final String USER_HOME_KEY = LicenseUtil.decode("BV7TRR2PYJNJTGPECC");
	private static final String OS_NAME_KEY = LicenseUtil.decode("5V7T2PYPGKTJGG");
	private static final String OS_NAME_WINDOWS = LicenseUtil.decode("EUXT0RNPXM3JXG");
	private static final String OS_NAME_OS2 = LicenseUtil.decode("6U8S3P4M");
	private static final String OS_NAME_MAC_OS_X = LicenseUtil.decode("4UPSPRKKYK0HDD1D");	
	private static final String OS_NAME_MAC = LicenseUtil.decode("4UPSPR");
	private static final String WINDOWS_ROOT = LicenseUtil.decode("UUGR3P");
	private static final String UNIX_CONFIG_DIRPATH = LicenseUtil.decode("7TTT6RMP");
	private static final String LICENSE_FILE_NAME = LicenseUtil.decode("0U2T5R4PGKUJYGJE8BSAC8G6D4G2BY5Y0WSUSSZQ2NKK");

	private static final LicenseActivationKey[] NO_ACTIVATION_KEYS = new LicenseActivationKey[0];
	private static final LicenseSerialNumber[] NO_SERIAL_NUMBERS = new LicenseSerialNumber[0];
	public static final String UNKNOWN_HARDWARE_ADDRESS = LicenseUtil.decode("CU3SYQZNYK4HTF");
// }


// { USER INFO KEYS

	public static final String NAME_KEY = LicenseUtil.decode("4VPSZRPP");

	public static final String EMAIL_KEY = LicenseUtil.decode("VV1TMQTPUM");

	public static final String COMPANY_KEY = LicenseUtil.decode("TV3TZR0PGKUJ3G");

	public static final String PHONE_KEY = LicenseUtil.decode("6VWT1RYPMM");
	
	public static final String TITLE_KEY = LicenseUtil.decode("AVXT6RWPMM");
	
	public static final String ADDRESS_KEY = LicenseUtil.decode("RUSTQR2PMMZJXG");

	public static final String CITY_KEY = LicenseUtil.decode("TVXT6R9P");

	public static final String STATE_KEY = LicenseUtil.decode("9V8TMQ4PMM");

	public static final String ZIPCODE_KEY = LicenseUtil.decode("GVXT2RNNXMHJGG");

	public static final String COUNTRY_KEY = LicenseUtil.decode("TV3T7RYP2MYJ3G");

	public static final String SITE_NAME_KEY = LicenseUtil.decode("9VXT6RPPXKEHRGEE");

	public static final String SITE_CODE_KEY = LicenseUtil.decode("9VXT6RPPKKVJFGEE");

// }


// { PROPERTY KEYS
	
	public static final String AUTO_ACTIVATE_KEY =
			LicenseUtil.decode("RU9T6RZPHJGJYGJEWC69Q866");
	
	public static final boolean AUTO_ACTIVATE_DEFAULT_VALUE = true;
	
	public static final String AUTO_REPORT_EXCEPTIONS_KEY = 
			LicenseUtil.decode("RU9T6RZP1KJJUGRESCSA97S62422B0DY0W4U1S4Q");

	public static final boolean AUTO_REPORT_EXCEPTIONS_DEFAULT_VALUE = true;

	public static final String UPDATE_CHECK_KEY = 
			LicenseUtil.decode("BV4TQRJN2MJJFFHECC8AE8");

	public static final boolean UPDATE_CHECK_DEFAULT_VALUE = true;

	public static final String UPDATE_DAYS_KEY = 
			LicenseUtil.decode("BV4TQRJN2MJJGFADZCRA");

	public static final int UPDATE_DAYS_DEFAULT_VALUE = 14;
	
	public static final String EMAIL_INFO_KEY = 
			LicenseUtil.decode("VV1TMQTPUMQHSGFEPC");

	public static final boolean EMAIL_INFO_DEFAULT_VALUE = true;

	
	public static final String MACHINE_DESCRIPTION_KEY = 
		LicenseUtil.decode("3VPSPRSPRMUJGGEDCCRA68K684D2F02Y6W3U");

	public static final String INTEREST_AREA_KEY = 
		LicenseUtil.decode("ZV2T6RPP0MJJXGWE9AQA8825");

	public static final String LEARN_ABOUT_KEY = 
		LicenseUtil.decode("2VTTMQ2PWMFGDFREVCSA");

// }
	

// { INTERNAL KEY STUFF


	private static final String DISABLED_KEY_PREFIX = 
		LicenseUtil.decode("UVXT5RJNHKSJGGDEQA");
// }
	
	
	private static final String TRUE_VALUE = LicenseUtil.decode("AV6T7RPP");
	private static final String FALSE_VALUE = LicenseUtil.decode("WVPSYR3PMM");

	private static final String ERR_MSG_INVALID_KEY =  LicenseUtil.decode("0U2T8RJNUMPJFGBBJCAAV8W411");
	private static final String ERR_MSG_DELETE_FAILED =  LicenseUtil.decode(
			"XUPSVRWPMMHJDDWEPC777866B422F0YYTTVUWSXQNN9HEE");

	private static LicenseFile _instance;
	
	private final File _file;
	
	private boolean _isValid;
	
	private long _fileLastModified;

	/** 
	 * Key/value pairs as they appear in the file. This map does not contain
	 * license information or hardware addresses.
	 */	
	private Map _values = null;

	// Hardware addresses found in file or empty list if no addresses were found
	private List _hardwareAddresses = null;

	// List of LicenseSerialNumber objects from file
	private List _serialNumbers = null;
	
	// List of LicenseActivationKey objects from file
	private List _activationKeys = null;
	
	private Map _defaultValues = null;

	private LicenseSerialNumber[] _defaultSerialNumbers = null;

	private LicenseActivationKey[] _defaultActivationKeys = null;

	private final ArrayList _listeners = new ArrayList(); 

	// local hardware addresses to use instead of the real ones, for testing
	private final String[] _testLocalHardwareAddresses;
	
	private File _testDefaultFile;


	static public LicenseFile getInstance()
	{
		if (_instance == null)
			_instance = new LicenseFile();
		
		return _instance;
	}

	
	private LicenseFile()
	{
		this
		(
			new Path(System.getProperty(USER_HOME_KEY)).append(LICENSE_FILE_NAME).toFile(),
			null,
			null
		);
	}

	
	public LicenseFile(final File file, final File defaultFile, final String[] localHardwareAddresses)
	{
		super();

		_file = file;
		_testDefaultFile = defaultFile;
		_testLocalHardwareAddresses = localHardwareAddresses;
	}


	public String getValue(String key)
	{
		validateKey(key);
		
		loadContent();
		
		// Stored empty values fall through to the defaults, the same as absent ones.
		String value = (String)_values.get(key);
		
		if((value != null) && (value.length() > 0))
		{
			return value;
		}
		else
		{
			value = (String)_defaultValues.get(key);
		}

		// Never returns null; a key with no stored or default value yields "".
		if(value != null)
			return value;
		else
			return "";
	}	


	public boolean getBooleanValue(final String key, final boolean defaultValue)
	{
		String value = getValue(key);
		if(value.length() == 0)
			return defaultValue;

		if(value.equals(TRUE_VALUE))
			return true;
		else if(value.equals(FALSE_VALUE))
			return false;
		else
		{
			// An unrecognised text is logged and treated as if no value were set.
			ProductLog.logInfo("Expected " + TRUE_VALUE + " or " + FALSE_VALUE +
					" value for " + key + ", but found " + value);
			return defaultValue;		
		}
	}


	public int getIntValue(final String key, final int defaultValue)
	{
		final String value = getValue (key);
		if(value.length() == 0)
			return defaultValue;

		try 
		{
			return Integer.parseInt(value);
		} 
		catch (NumberFormatException e) 
		{
			return defaultValue;
		}
	}


	public long getLongValue(final String key, final long defaultValue)
	{
		String value = getValue(key);
		if (value.length() == 0)
			return defaultValue;

		try
		{
			return Long.parseLong(value);
		} 
		catch (NumberFormatException e) 
		{
			return defaultValue;
		}
	}


	/**
	* Assign a value to the specified key.  If the key already exists, the old
	* value is replaced with this new value.  If the value is null or equals
	* the default value, the key is removed.
	* @param key the key
	* @param value the value
	* @return {@code boolean} true if the value has been changed by this call;
	* false if the specified value matches the old value (or if the key is
	* removed and no old value was found).
	*/
	public boolean putValue(final String key, final String value)
	{
		validateKey(key);
		
		loadContent();

		boolean changed;
		// Storing the default value removes the key, so the file holds only overrides; a later
		// change to the default then applies here.
		if((value == null) || (value.equals(_defaultValues.get(key))))
		{
			Object oldValue = _values.remove(key);
			changed = oldValue != null;
		}
		else
		{
			Object oldValue = _values.put(key, value);
			// Returns true when the key was absent or held a different value.
			changed = !value.equals(oldValue);
		}

		if (changed)
			fireChanged();

		return changed;
	}


	/**
	* Assign a value to the specified key.  If the key already exists, the old
	* value is replaced with this new value.
	* @param key the key
	* @param value the new value for the key
	* @return {@code boolean} true if the value has been changed by this call;
	* false if the specified value matches the old value.
	*/
	public boolean putValue(String key, boolean value) 
	{
		return putValue(key, (value ? TRUE_VALUE : FALSE_VALUE));
	}


	public boolean putValue(String key, int value) 
	{
		return putValue(key, Integer.toString(value));
	}


	public boolean putValue(String key, long value) 
	{
		return putValue(key, Long.toString(value));
	}


	public boolean addDisabledKey(String key)
	{
		return putValue(DISABLED_KEY_PREFIX + key, true);
	}
			
	
	public boolean isDisabledKey(String key)
	{
		return getBooleanValue(DISABLED_KEY_PREFIX + key, false);
	}


	public boolean isValid()
	{
		loadContent();
		return _isValid;
	}


	public LicenseSerialNumber[] getSerialNumbers()
	{
		loadContent();
		final int len1 = _serialNumbers.size();
		final int len2 = _defaultSerialNumbers.length;
		// File entries come first, then defaults; callers that search from the end therefore see
		// defaults first.
		LicenseSerialNumber[] serialNumbers = new LicenseSerialNumber[len1 + len2]; 
		_serialNumbers.toArray(serialNumbers);
		System.arraycopy(_defaultSerialNumbers, 0, serialNumbers, len1, len2);
		return serialNumbers;
	}


	public String[] getHardwareAddresses()
	{
		loadContent();
		return (String[])_hardwareAddresses
			.toArray(new String[_hardwareAddresses.size()]);
	}


	public boolean add(LicenseSerialNumber serialNumber)
	{
		if ( serialNumber == null )
			return false;

		loadContent();

		for (Iterator iter = _serialNumbers.iterator(); iter.hasNext();)
			if (serialNumber.equals(iter.next()))
				return false;

		// Defaults count as present, so a default cannot be added to the file again.
		for (int i = 0; i < _defaultSerialNumbers.length; i++)
		{
			if (serialNumber.equals(_defaultSerialNumbers[i]))
				return false;
		}
		
		_serialNumbers.add(serialNumber);
		fireChanged();
		return true;
	}


	public boolean remove(LicenseSerialNumber serialNumber)
	{
		if(serialNumber == null)
			return false;

		loadContent();

		// Only file entries can be removed; defaults stay in the result of getSerialNumbers.
		if(!_serialNumbers.remove(serialNumber))
			return false;
	
		fireChanged();
		return true;
	}


	public void removeAllSerialNumbers()
	{
		loadContent();
		_serialNumbers.clear();
		// Listeners are notified even when the list was already empty.
		fireChanged();
	}


	public LicenseActivationKey[] getActivationKeys()
	{
		loadContent();
		final int len1 = _activationKeys.size();
		final int len2 = _defaultActivationKeys.length;
		LicenseActivationKey[] activationKeys = new LicenseActivationKey[len1 + len2]; 
		_activationKeys.toArray(activationKeys);
		System.arraycopy(_defaultActivationKeys, 0, activationKeys, len1, len2);
		return activationKeys;
	}


	public boolean add(LicenseActivationKey activationKey)
	{
		if (activationKey == null)
			return false;

		loadContent();

		for (Iterator iter = _activationKeys.iterator(); iter.hasNext();)
			if (activationKey.equals(iter.next()))
				return false;

		for (int i = 0; i < _defaultActivationKeys.length; i++)
		{
			if(activationKey.equals(_defaultActivationKeys[i]))
				return false;
		}

		_activationKeys.add(activationKey);
		fireChanged();
		return true;
	}


	public boolean remove(LicenseActivationKey activationKey)
	{
		if ( activationKey == null )
			return false;

		loadContent();

		if (!_activationKeys.remove(activationKey))
			return false;
	
		fireChanged();
		return true;
	}


	public boolean removeFreeKeys(LicenseActivationKey activationKey)
	{
		return removeFreeKeys (activationKey, LicenseManager.PRODUCTS_IN_VALIDATE_ORDER);
	}


	/**
	* Removes the free keys of the first product whose pro or evaluation
	* product id matches the product id of the key provided.
	* @param activationKey the key whose product is looked up
	* @param products the products to search
	* @return {@code boolean} the result of the product's removal; false if
	* no product matches.
	*/
	public boolean removeFreeKeys (LicenseActivationKey activationKey, LicenseProduct[] products)
	{
		if ( activationKey == null )
			return false;

		String prodId = activationKey.getProductId();
		for (int i = 0; i < products.length; i++)
		{
			LicenseProduct eachProd = products[i];
			// Only the first matching product is handled, in the order of the given array.
			if (eachProd.isProProductId(prodId) || prodId.equals(eachProd.getEvalProductId()))
			{
				return eachProd.removeFreeKeys();
			}			
		}
		return false;
	}


	public void removeAllActivationKeys()
	{
		loadContent();
		_activationKeys.clear();
		fireChanged();
	}


	/**
	* Load the file content into memory, unless it is already loaded and the
	* file has not been modified since.
	*/
	private void loadContent()
	{
		if(_values != null)
		{
			// The cache is keyed on the file's modification time, so an external write reloads
			// everything and discards unsaved in-memory changes.
			if(_fileLastModified == _file.lastModified())
			{
				// nothing to do
				return;
			}
		}

		// All collections are replaced before reading, so a partial read leaves the sections read
		// so far in place with _isValid still false.
		_values = new HashMap();
		_serialNumbers = new ArrayList();
		_activationKeys = new ArrayList();
		_hardwareAddresses = new ArrayList();
		_isValid = false;

		// Recorded before any save below; a save changes the modification time, so the next call
		// reloads the file it just wrote.
		_fileLastModified = _file.lastModified();

		loadDefaultContent();
		
		String fileContent = readFile();
		// A missing file, a CRC mismatch or an unreadable file all land here; the in-memory
		// content starts empty and is not written back until saveContent is called.
		if(fileContent == null)
			// the file is either missing or invalid
			// either way start fresh
			{
			initHardwareAddresses();
			return;
			}

		LineNumberReader reader = new LineNumberReader(new StringReader(fileContent));
		
		// The sections must be read in file order because each reader stops at the blank line that
		// ends its section.
		if(!LicenseUtil.readKeyValuePairs(reader, _values))
			return;

		if(!readHardwareAddresses(reader, _hardwareAddresses))
			return;

		if(!readSerialNumbers(reader, _serialNumbers))
			return;

		if(!readActivationKeys(reader, _activationKeys))
			return;

		// Addresses are filtered only after the whole file parsed; on an early return the
		// unfiltered list stays in memory.
		_isValid = true;

		// remove any ignored hardware addresses found
		
		for (Iterator iter = _hardwareAddresses.iterator(); iter.hasNext();)
		{
			String address = (String)iter.next();
			if(LicenseHardwareAddress.ignoreAddress(address))
				iter.remove();
		}

		// if there is no hardware address, save back out with newly generated
		// unknown hardware address
		
		if(addUnknownHardwareAddressIfNecessary())
			_isValid = saveContent();

		// if there is no matching hardware address, init all found
		if(hasMatchingHardwareAddress())
		{		
			// if some hardware addresses have changed, add new ones
			if(addHardwareAddresses())
				_isValid = saveContent();
		}
		else
		{
			// init hardware addresses
			initHardwareAddresses();
			// No stored address matches this machine, so the list is rebuilt from the local
			// addresses and the file is rewritten.
			_isValid = saveContent();
		}
	}


	/**
	* Reads the default properties into memory.  Also reads the default 
	* serial number and activation key arrays.
	*/
	private void loadDefaultContent()
	{
		_defaultValues = new HashMap();
		_defaultSerialNumbers = NO_SERIAL_NUMBERS;
		_defaultActivationKeys = NO_ACTIVATION_KEYS;

		String fileContent = readDefaultFile();
		if(fileContent == null)
			return;
			
		// Section state for the plain-text default file: key/value lines first, then the lines
		// after each recognised header.
		final int PROPERTY = 0;
		final int SERIAL_NUMBERS = 1;
		final int ACTIVATION_KEYS = 2;

		int state = PROPERTY;

		List serialNumbers = new ArrayList(); 
		List activationKeys = new ArrayList(); 

		LineNumberReader reader = new LineNumberReader(new StringReader(fileContent));
		for(;;)
		{ 
			String line;
			try 
			{
				line = reader.readLine();
				if(line == null)
					break;
			}
			catch (IOException e) 
			{
				break;
			}

			// Lines are trimmed before the blank, comment and header checks, so indented "#" or
			// "[" lines count too.
			line = line.trim();
			
			// ignore blank lines and comments
			if((line.length() == 0) || (line.charAt(0) == '#'))
				continue;

			// check for a section header
			if(line.charAt(0) == '[')
			{
				if(line.equals(SERIAL_NUMBERS_SECTION_HEADER))
				{
					state = SERIAL_NUMBERS;
					continue;
				}
				
				if(line.equals(ACTIVATION_KEYS_SECTION_HEADER))
				{
					state = ACTIVATION_KEYS;
					continue;
				}
				
				// An unknown header is logged and skipped; the state stays as it was, so the lines
				// that follow go to the previous section.
				ProductLog.logInfo(LicenseUtil.decode("CU2TXDLUSE2MAAIHRBVC13H979T959BWGKVNRZGAPTRVILSJLD64E1X39590V6RLVCBHCRUQOJFZROKOWKSQRHN2324023848O0F1EVENODNJE") + line);

				continue;
			}
			
			switch(state)
			{
				case PROPERTY:
				{
					int index = line.indexOf('=');
					if(index == -1)
					{
						ProductLog.logInfo(LicenseUtil.decode("WUCT2NEUSJ9UYVSB72CX31S2I9M5TL7VZHELKJ5TNGSVSDXUTHNJ04S21072302YBBNIJPEOETTMIRFDAA88FGK0S736QE472H7G7J0UHITS6WIO") + line);
						continue;
					}

					// Splits at the first '=', so a value may itself contain '='; a later
					// duplicate key overwrites the earlier one.
					String key = line.substring(0, index).trim();
					String value = line.substring(index + 1).trim();
					_defaultValues.put(key, value);
					break;
				}
				
				case SERIAL_NUMBERS:
				{
					serialNumbers.add(new LicenseSerialNumber(line));
					break;
				}

				case ACTIVATION_KEYS:
				{
					activationKeys.add(new LicenseActivationKey(line));
					break;
				}
				
				default:
				{
					// Unreachable with the three states above; resets to key/value parsing if
					// reached.
					ProductLog.logInfo(LicenseUtil.decode("0U2T8RJNUMPJFGBBTCSA47N644ZZB0UX9W8UWSZQQNGGRHKFBDBBJ9N75500213Z4XVVGRNN") + state);
					state = PROPERTY;
					break;
				}
			}
		}

		_defaultSerialNumbers = (LicenseSerialNumber[])serialNumbers
				.toArray(new LicenseSerialNumber[serialNumbers.size()]);
		_defaultActivationKeys = (LicenseActivationKey[])activationKeys
				.toArray(new LicenseActivationKey[activationKeys.size()]);
	}

	
	private boolean hasMatchingHardwareAddress()
	{
		String[] hwAddressesFound = getLocalHardwareAddresses();
		
		// At least one match is good enough
		// Note if we can't find any addresses return true 
		// since we want to change nothing
		
		if(hwAddressesFound.length == 0)
			return true;
		 
		for (int i = 0; i < hwAddressesFound.length; i++)
		{
			if(_hardwareAddresses.contains(hwAddressesFound[i]))
				return true;
		}
		
		return false;
	}


	private void initHardwareAddresses()
	{
		_hardwareAddresses.clear();
		addHardwareAddresses();
		addUnknownHardwareAddressIfNecessary();
	}
	
	
	private boolean addUnknownHardwareAddressIfNecessary()
	{
		// There should always be at least one hardware address, but if not 
		// provide one that is unique.  ie. a one off unknown address
		
		if(_hardwareAddresses.size() > 0)
			return false;

		// The millisecond suffix keeps each generated unknown address distinct from earlier ones.
		_hardwareAddresses.add(UNKNOWN_HARDWARE_ADDRESS + "-" + System.currentTimeMillis());
		return true;
	}


	private boolean addHardwareAddresses()
	{
		boolean changed = false;
		String[] hwAddressesFound = getLocalHardwareAddresses();
		for (int i = 0; i < hwAddressesFound.length; i++)
		{
			if(!_hardwareAddresses.contains(hwAddressesFound[i]))
			{
				// New addresses are appended after the stored ones, so existing order is kept.
				_hardwareAddresses.add(_hardwareAddresses.size(), hwAddressesFound[i]);
				changed = true;
			}
		}
		return changed;
	}


	private String[] getLocalHardwareAddresses()
	{
		
		// Test addresses, when given, fully replace the real lookup, even if the array is empty.
		if(_testLocalHardwareAddresses != null)
			return _testLocalHardwareAddresses;
		
		return LicenseHardwareAddress.getLocalAddresses();
	}


	/**
	* Write the content held in memory to the file.
	* @return {@code boolean} true for a successful write
	*/
	public boolean saveContent()
	{
		// Nothing was ever loaded, so there is nothing to write; reports success.
		if(_values == null)
			return true;

		StringWriter stringWriter = new StringWriter(2000);
		PrintWriter writer = new PrintWriter(stringWriter);

		// Write order must match the read order in loadContent: pairs, addresses, serial numbers,
		// activation keys, each after a blank line.
		LicenseUtil.writeKeyValuePairs(writer, _values);
		writeHardwareAddresses(writer, _hardwareAddresses);
		writeLicenses(writer, _serialNumbers);
		writeLicenses(writer, _activationKeys);
		
		// A failed write marks the content invalid even if the in-memory data is intact.
		_isValid = writeFile(stringWriter.toString());

		return _isValid;
	}


	private void writeHardwareAddresses(PrintWriter writer, List addresses)
	{
		writer.println();

		for(Iterator iter = addresses.iterator(); iter.hasNext();)
		{
			String hwAddr = (String)iter.next();
			writer.println(hwAddr);
		}
	}


	private void writeLicenses(PrintWriter writer, List licenses)
	{
		writer.println();

		for(Iterator iter = licenses.iterator(); iter.hasNext();)
		{
			License license = (License)iter.next();
			writer.println(license.getText());
		}
	}

	
	public String readFile() 
	{
		if(!_file.exists())
		{
			return null;
		}
		
		InputStream stream = null;
		String fileContent = null;
		String inFileCrc = null;
		
		// Up to 3 reads, 100 ms apart, while no CRC can be stripped, which covers a file read
		// while another process is still writing it.
		int retryCount = 3;
		
		for(;;)
		{
			try 
			{
				stream = new FileInputStream(_file);
				fileContent = readStream(stream);
			}
			catch (IOException e) 
			{
				ProductLog.logError(e);
				return null;
			} 
			finally 
			{
				if (stream != null) 
				{
					try {stream.close();}
					catch (IOException e) {ProductLog.logError(e);}
				}
			}

			inFileCrc = LicenseUtil.stripChk(fileContent);
			
			if (inFileCrc != null)
				break;
			
			if (--retryCount == 0)
				return null;
			
			try { Thread.sleep(100); } catch (InterruptedException ignore){}
		}

		// The CRC text is at the end of the content, so it is cut off before validating and
		// decoding.
		fileContent = fileContent.substring(0, fileContent.length() - inFileCrc.length());
					
		if(!LicenseUtil.validateCrc32(fileContent, inFileCrc))
			return null;
		
		return LicenseUtil.decode(fileContent);
	}
		
	
	private String readStream(final InputStream stream) throws IOException
	{
		InputStreamReader reader = new InputStreamReader(stream, LicenseUtil.UTF_8_ENCODING);
		StringBuffer buf = new StringBuffer();
		final char[] chars = new char[8192];
		for(;;)
		{
			int count = reader.read(chars);
			if(count == -1)
				break;
			buf.append(chars, 0, count);
		}
		return buf.toString();
	}

	
	/**
	* Read the default file and return the text found.  The file is looked
	* up in the product first, then in an operating system specific location.
	* There is no default file on OS/2 and on Mac systems before OS X.
	* @return {@code String} the default file text or null
	*/
	private String readDefaultFile()
	{
		InputStream stream = null;
		try 
		{
			if(_testDefaultFile == null)
			{

				IPath filePath = new Path(LICENSE_FILE_NAME);
				
				if(LicenseInfo.findProductURL(filePath) != null)
					stream = LicenseInfo.openProductStream(filePath);
				else
				{
					File defaultsFile = null;
					String osName = System.getProperty(OS_NAME_KEY);
					if (osName.startsWith(OS_NAME_WINDOWS))
						defaultsFile = new Path(WINDOWS_ROOT).append(LICENSE_FILE_NAME).toFile();
					else if (osName.startsWith(OS_NAME_OS2))
						// no common data files 
						return null;
					else if (osName.startsWith(OS_NAME_MAC) && !osName.startsWith(OS_NAME_MAC_OS_X))
						// no common data files 
						return null;
					else
						defaultsFile = new Path(UNIX_CONFIG_DIRPATH).append(LICENSE_FILE_NAME).toFile();
					
					if (defaultsFile == null || !defaultsFile.exists())
						return null;

					stream = new FileInputStream(defaultsFile);
				}
			}
			else
			{
				if(!_testDefaultFile.exists())
					return null;

				stream = new FileInputStream(_testDefaultFile);
			}
			
			return readStream(stream);
		}
		catch (IOException e) 
		{
			ProductLog.logError(e);
			return null;
		} 
		finally 
		{
			if (stream != null) 
			{
				try {stream.close();}
				catch (IOException e) {ProductLog.logError(e);}
			}
		}
	}
		
	
	/**
	* Reads hardware addresses from the specified reader.
	* @param reader the source reader
	* @param hardwareAddresses empty list to be filled with Strings from the reader
	* @return {@code boolean} true if reading completed successfully; false if read error
	*/
	private boolean readHardwareAddresses(LineNumberReader reader, List hardwareAddresses)
	{
		try 
		{
			for(;;)
			{ 
				String line = reader.readLine();
				if(line == null)
					return true;
	
				// blank line marks end of hardware addresses
				line = line.trim();
				if(line.length() == 0)
					return true;

				hardwareAddresses.add(line);
			}
		}
		catch (IOException e) 
		{
			ProductLog.logError(e);
			return false;
		}
	}


	/**
	* Reads serial numbers for each product from the specified reader.
	* @param reader the source reader
	* @param serialNumbers empty list to be filled with LicenseSerialNumber 
	* objects from the reader
	* @return {@code boolean} true if reading completed successfully; false if read error
	*/
	private boolean readSerialNumbers(LineNumberReader reader, List serialNumbers)
	{
		try 
		{
			for(;;)
			{ 
				String line = reader.readLine();
				if(line == null)
					return true;
	
				// blank line marks end of serial numbers
				line = line.trim();
				if(line.length() == 0)
					return true;

				serialNumbers.add(new LicenseSerialNumber(line));
			}
		}
		catch (IOException e) 
		{
			ProductLog.logError(e);
			return false;
		}
	}


	/**
	* Reads activation keys from the specified reader.
	* @param reader the source reader
	* @param activationKeys empty list to be filled with LicenseActivationKey
	* objects from the reader
	* @return {@code boolean} true if reading completed successfully; false if read error
	*/
	private boolean readActivationKeys(LineNumberReader reader, List activationKeys)
	{
		try 
		{
			for(;;)
			{ 
				String line = reader.readLine();
				if(line == null)
					return true;
	
				// blank line marks end of activation keys
				line = line.trim();
				if(line.length() == 0)
					return true;

				activationKeys.add( new LicenseActivationKey( line ) );
			}
		}
		catch (IOException e) 
		{
			ProductLog.logError(e);
			return false;
		}
	}
	

	/**
	* Writes file contents to the file.
	* @param content the file content to write
	* @return {@code boolean} whether or not it was successful
	*/
	public boolean writeFile(String content)
	{
		// first make sure we can delete the existing file
		if(_file.exists())
		{
			// The old file is deleted before writing; if the write then fails, the previous
			// content is gone.
			if(!_file.delete())
				{
				ProductLog.logError(ERR_MSG_DELETE_FAILED + _file.getPath());
				return false;
				}
		}

		OutputStreamWriter writer = null;
		
		try
		{
			String fileContent;
			
			writer = new OutputStreamWriter(new FileOutputStream(_file), LicenseUtil.UTF_8_ENCODING);

			// The CRC is computed over the encoded text, matching readFile, which validates before
			// decoding.
			fileContent = LicenseUtil.encode(content);
					
			writer.write(fileContent);
			writer.write(LicenseUtil.encodedCrc32(fileContent));
			
			return true;
		}
		catch(IOException e)
		{
			ProductLog.logError(e);
			return false;
		}
		finally
		{
			if(writer != null)
				try {writer.close();}
			catch(IOException e) {ProductLog.logError(e);}
		}
	}


	private void validateKey(final String key)
	{
		// Keys are stored as key=value lines, so an '=' in a key would split wrongly on reading.
		if(key == null || key.length() == 0 || key.indexOf('=') != -1)
			throw new IllegalArgumentException(ERR_MSG_INVALID_KEY + key);
	}
	
	
	// { SPECIAL ACCESSOR METHODS
	
	/**
	* Returns the activation key for the specified product id.
	* @param productId the product id to locate
	* @return {@code LicenseActivationKey} the located key; null if not found
	*/
	public LicenseActivationKey getActivationKey(final String productId)
	{
		LicenseActivationKey[] keys = getActivationKeys();
		// Searched from the end so defaults, which follow the file's keys, win; among file keys
		// the last added wins.
		for(int i = keys.length; --i >= 0;)
		{
			LicenseActivationKey key = keys[i];
			if(key.getProductId().equalsIgnoreCase(productId))
				return key;
		}
		
		return null;
	}


	/**
	* Returns a valid LicenseActivationKey for the specified product id.
	* @param productId the product id to look for 
	* @param version the version of the product being used.
	* @param buildData the date to check against the activation key if the
	* key has expired; null to accept only unexpired keys.
	* @return a valid activation key or <code>null</code> if no valid key can
	* be found. 
	*/
	public LicenseActivationKey getValidActivationKey(
			final String productId, 
			final PluginVersionIdentifier version,
			final GregorianCalendar buildData)
	{
		return getValidActivationKey(
			new String[] {productId}, version, buildData);
	}
	
	
	/**
	* Returns a LicenseActivationKey for one of the specified product ids.  A
	* key is valid if it has not expired.  An expired key is still valid if a
	* date is given and either the key's version is greater than or equal to
	* the version of the product being used or the key expires after that
	* date.  Returns <code>null</code> if a valid key can not be found.  
	* @param productIds the list of valid product ids to look for 
	* @param version the version of the product being used.
	* @param buildData the date to check against the activation key if the 
	* key has expired; null to accept only unexpired keys.
	* @return a valid activation key or <code>null</code> if no valid key can
	* be found. 
	*/
	public LicenseActivationKey getValidActivationKey(
			final String[] productIds, 
			final PluginVersionIdentifier version,
			final GregorianCalendar buildData)
	{
		LicenseActivationKey[] keys = getActivationKeys();
		// Same backward order as getActivationKey; the first key that qualifies is returned.
		for(int i = keys.length; --i >= 0;)
		{
			LicenseActivationKey key = keys[i];
			String keyProdId = key.getProductId();

			boolean prodMatch = false;
			for(int j = 0; j < productIds.length; j++)
			{
				String eachProdId = productIds[j];
				if(keyProdId.equalsIgnoreCase(eachProdId))
				{
					prodMatch = true;
					break;
				}
			}

			if(!prodMatch)
				continue;
			
			// Zero days left still counts as unexpired.
			if(key.getDaysUntilExpiration() >= 0)
				return key;
				
			if(buildData == null)
				continue;
			
			// An expired key is accepted when its version is at least the running version or it
			// expires after the given date.
			if(key.getVersion().isGreaterOrEqualTo(version))
				return key;
			
			if(key.getExpiration().after(buildData))
				return key;				
		}
		
		return null;
	}	

	
	/**
	* Returns the LicenseSerialNumbers for the specified list of product
	* ids that are valid for the key passed in.  If none can be found, an
	* empty array is returned.
	* @param productIds the list of valid product ids to look for 
	* @param serialNumberKey the key the serial numbers are checked against. 
	* @return the valid serial numbers; an empty array if none can be found.
	*/
	public LicenseSerialNumber[] getValidSerialNumbers(
			final String[] productIds, final int serialNumberKey)
	{
		List validSerialNums = new ArrayList();
		
		LicenseSerialNumber[] serialNumbers = getSerialNumbers();
		// A serial number matching several ids in the array is added once for each match.
		for(int i = serialNumbers.length; --i >= 0;)
		{
			LicenseSerialNumber serial = serialNumbers[i];
			
			for (int j = 0; j < productIds.length; j++)
			{
				if(serial.getProductId().equalsIgnoreCase(productIds[j]) && serial.isValidForKey(serialNumberKey))
				{
					validSerialNums.add(serial);
				}
			}
		}
		
		LicenseSerialNumber[] validSerials = new LicenseSerialNumber[validSerialNums.size()];
		return (LicenseSerialNumber[])validSerialNums.toArray(validSerials);
	}
	
	
	// }
	
	
	// { LISTENER METHODS
	
	public void addLicenseFileListener(LicenseFileListener listener)
	{
		// Duplicate registrations are ignored so a listener is notified once per change.
		if(!_listeners.contains(listener))
			_listeners.add(listener);
	}


	public void removeLicenseFileListener(LicenseFileListener listener)
	{
		_listeners.remove(listener);
	}

	
	public void fireChanged()
	{
		LicenseFileEvent event = new LicenseFileEvent(this);
		// Listeners are called in registration order on the calling thread; an exception from one
		// stops the rest.
		for(int i = 0; i < _listeners.size(); i++)
			((LicenseFileListener)_listeners.get(i)).changed(event);
	}
	
	// }
}
