package uk.dorratra.dinkeydongle;

/**
 * Java wrapper for the Dinkey Pro native library.
 * <p>
 * The native library is loaded by name ("DPJava", or "DPJava64" on a
 * 64 bit JVM). You will either need to set your <code>java.library.path</code>
 * to point to the location of this file or call the constructor providing
 * the full path to this file.
 */
public class DinkeyPro
{
	// Function codes and flags used in the DRIS
	public static final int PROTECTION_CHECK = 1;
	public static final int EXECUTE_ALGORITHM = 2;
	public static final int WRITE_DATA_AREA = 3;
	public static final int READ_DATA_AREA = 4;
	public static final int ENCRYPT_USER_DATA = 5;
	public static final int DECRYPT_USER_DATA = 6;
	public static final int FAST_PRESENCE_CHECK = 7;
	public static final int STOP_NET_USER = 8;
	public static final int DEC_ONE_EXEC = 1;
	public static final int DEC_MANY_EXECS = 2;
	public static final int START_NET_USER = 4;
	public static final int USE_FUNCTION_ARGUMENT = 16;
	public static final int CHECK_LOCAL_FIRST = 32;
	public static final int CHECK_NETWORK_FIRST = 64;
	public static final int USE_ALT_LICENCE_NAME = 128;
	public static final int DONT_SET_MAXDAYS_EXPIRY = 256;
	public static final int MATCH_DONGLE_NUMBER = 512;
	public static final int DONT_RETURN_FD_DRIVE = 1024;
	// Dongle types and models as found in the DRIS
	public static final int TYPE_PRO = 1;
	public static final int TYPE_FD = 2;
	public static final int MODEL_LITE = 1;
	public static final int MODEL_PLUS = 2;
	public static final int MODEL_NET1 = 3;
	public static final int MODEL_NET5 = 4;
	public static final int MODEL_NET10 = 5;
	public static final int MODEL_NET50 = 6;
	public static final int MODEL_NETU = 7;
	public static final int UNLIMITED_NET_USERS = -1;

	// Used internally when calling the Dinkey DLL
	public static int dris_size;
	/**
	 * The length written into the buffer header and used by cryptDris. DDProtCheck and reset size
	 * their buffers by the public dris_size instead.
	 */
	private final static int drisSize;
	private static int offsetFor64Bit = 0;

	// Dinkey Data (DRIS) exposed
	public int seed1;
	public int seed2;
	public int function;
	public int flags;
	public long execs_decrement;
	public int data_crypt_key_num;
	public int rw_offset;
	public int rw_length;
	public int var_a;
	public int var_b;
	public int var_c;
	public int var_d;
	public int var_e;
	public int var_f;
	public int var_g;
	public int var_h;
	public int alg_number;
	public int ret_code;
	public int ext_err;
	public int type;
	public int model;
	public int sdsn;
	public long dongle_number;
	public int update_number;
	public long data_area_size;
	public int max_alg_num;
	public int execs;
	public int exp_day;
	public int exp_month;
	public int exp_year;
	public long features;
	public int net_users;
	public int alg_answer;
	public long fd_capacity;
	public int swkey_type;
	public int swkey_exp_day;
	public int swkey_exp_month;
	public int swkey_exp_year;

	// Byte arrays are used as conversion utilities
	private byte[] _alt_licence_name = new byte[256];
	private byte[] _prodcode = new byte[ 12 ];
	private byte[] _fd_drive = new byte[128];

	// These values are returned by the native Dinkey DLL
	public int num_net_users;
	public int extended_error;

	// Results from the most recent call to queryNetUsers()
	public int numNetUsers; // Number of network users reported
	public int queryNetUsersExtErr; // Extended error for that operation

	// These arrays are filled in by queryNetUsers
	public String[] licenceNames;
	public String[] userNames;
	public String[] computerNames;
	public String[] ipAddresses;

	static
	{
		if(is64Bit())
		{
			offsetFor64Bit = 4;
		}
		// The DRIS buffer is 560 bytes, or 564 on a 64 bit JVM, where every field from the licence
		// name at 44 onward sits 4 bytes later (44 becomes 48, 556 becomes 560). The last int
		// starts at 556 + offset, so the size ends exactly at its end.
		dris_size = 560 + offsetFor64Bit;
		drisSize = dris_size;
	}

	/**
	 * Loads the default Dinkey native library and initialises the
	 * object with a random DRIS.
	 *
	 * @see #DinkeyPro(String)
	 */
	public DinkeyPro()
	{
		this(getDefaultLibName());
	}

	/**
	 * Loads the Dinkey native library with the specified name (which
	 * may include a path) and initialises the object with a random DRIS.
	 */
	public DinkeyPro(String dinkey_driver)
	{
		try
		{
			// A bare library name is looked up on java.library.path. If that fails, the same
			// string is tried as a full file path, and a failure there is thrown to the caller.
			System.loadLibrary(dinkey_driver);
		}
		catch (UnsatisfiedLinkError e)
		{
			System.load(dinkey_driver);
		}
		// Fills all fields with random values, so a new object never starts from an all-zero DRIS.
		reset();
	}

	/**
	 * Reference to the native Dinkey DLL call. Not intended for direct
	 * use.
	 */
	private native int DDProtCheckJava(byte[] dris, byte[] data);

	/**
	 * Native call used by {@link #queryNetUsers(String, int)}.
	 */
	public native int DDGetNetUserList(
			DinkeyPro dongle, String str, int flags);

	/**
	 * @return <code>true</code> if running on a 64 bit JVM
	 */
	private static boolean is64Bit()
	{
		// Properties are tried in order. The first one present decides, and if none is present the
		// JVM is taken as 32 bit.
		String data_model = System.getProperty("sun.arch.data.model");
		if(data_model != null)
		{
			return "64".equals(data_model);
		}
		data_model = System.getProperty("com.ibm.vm.bitmode");
		if(data_model != null)
		{
			return "64".equals(data_model);
		}
		data_model = System.getProperty("java.vm.version");
		if(data_model != null)
		{
			return data_model.contains("_64");
		}
		return false;
	}

	/**
	 * Returns the name of the library for this model of platform
	 * and JVM.
	 */
	private static String getDefaultLibName()
	{
		// offsetFor64Bit is already set here, because the static initialiser runs before any
		// constructor.
		if(offsetFor64Bit > 0)
		{
			return "DPJava64";
		}
		return "DPJava";
	}

	private static int Get4Bytes(byte [] buffer, int index)
	{
		// Little-endian read. Bytes 0x78 0x56 0x34 0x12 give 0x12345678. Each & 0xFF stops sign
		// extension of negative bytes.
		return (buffer[index] & 0xFF) |
		       (buffer[index+1] & 0xFF) << 8 |
		       (buffer[index+2] & 0xFF) << 16 |
		       (buffer[index+3] & 0xFF) << 24;
	}

	private static void Set4Bytes(byte [] buffer, int index, int value)
	{
		buffer[index] = (byte) (value & 0xff);
		buffer[index+1] = (byte) ((value>>8) & 0xff);
		buffer[index+2] = (byte) ((value>>16) & 0xff);
		buffer[index+3] = (byte) ((value>>24) & 0xff);
	}

	public static void Set4Ints(int [] values, int index, int value)
	{
		// Each entry is the unsigned byte value 0..255, low byte first, even for negative input.
		values[index] = value & 255;
		values[index+1] = value >> 8 & 255;
		values[index+2] = value >> 16 & 255;
		values[index+3] = value >> 24 & 255;
	}

	private static long GetUnsignedInt(int value)
	{
		// Treats the int as unsigned: -1 becomes 4294967295.
		return value & 0xFFFFFFFFL;
	}

	/**
	 * Performs the protection check with the current DRIS and returns
	 * the native return code.
	 */
	public int checkProtection()
	{
		return DDProtCheck(null);
	}

	/**
	 * Performs the protection check with the current DRIS and the given
	 * data array and returns the native return code.
	 */
	public int checkProtection(byte [] data)
	{
		return DDProtCheck(data);
	}

	/**
	 * Queries the network dongle and returns the same codes as
	 * returned by {@linkplain #checkProtection()}.
	 *
	 * @param max_list The maximum size of the user list returned.
	 */
	public int queryNetUsers(int max_list)
	{
		return queryNetUsers(null, max_list);
	}

	/**
	 * Queries the network dongle with the specified licence name
	 * and returns the same codes as returned by {@linkplain #checkProtection()}.
	 *
	 * @param alt_lic_name The name of the licence to check, may be null.
	 * @param max_list The maximum size of the user list returned.
	 */
	public int queryNetUsers(String alt_lic_name, int max_list)
	{
		int ret = DDGetNetUserList(this, alt_lic_name, max_list);
		// The native call fills extended_error and num_net_users. They are copied straight away so
		// the results of this query are kept together.
		queryNetUsersExtErr = extended_error;
		numNetUsers = num_net_users;
		return ret;
	}

	public int DDProtCheck(byte [] data)
	{
		// Serialise, let the native call change the buffer in place, then read it back. The fields
		// are refreshed whatever code is returned.
		byte [] c = new byte[dris_size];
		DrisToByteArray(c);
		int ret = DDProtCheckJava(c, data);
		ByteArrayToDris(c);
		return ret;
	}

	public void reset()
	{
		byte [] c = new byte[dris_size];
		for(int i = 0; i < c.length; i++)
		{
			// Math.random()*127 truncates to 0..126, so every byte is non-negative.
			c[i] = (byte)(Math.random()*127.0D);
		}
		ByteArrayToDris(c);
	}

	public void setAltLicenceName(String licence_name)
	{
		// Keeps at most 255 characters so the zero terminator always fits. Each char keeps only
		// its low 8 bits. A null name throws NullPointerException.
		int length = Math.min(licence_name.length(), _alt_licence_name.length-1);
		int j;
		for(j = 0; j < length; j++)
		{
			_alt_licence_name[j] = (byte)licence_name.charAt(j);
		}
		_alt_licence_name[j] = 0;
	}

	public String getProdCode()
	{
		StringBuilder s = new StringBuilder(_prodcode.length);
		int i = 0;
		// Reads up to the first zero byte.
		while(_prodcode[i] != 0)
		{
			s.append((char)_prodcode[i++]);
		}
		return s.toString();
	}

	public String getFdDrive()
	{
		// Non-FD dongles always give an empty string.
		if(type == TYPE_FD)
		{
			StringBuilder s = new StringBuilder(_fd_drive.length);
			int i = 0;
			while(_fd_drive[i] != 0)
			{
				s.append((char)_fd_drive[i++]);
			}
			return s.toString();
		}
		else
		{
			return "";
		}
	}

	/**
	 * Keystream XOR over the DRIS. The key block repeats the seed1 and seed2 fields 32 times, and
	 * the parameter seed1 is added while shuffling. Bytes 0 to 15 (header, seed1, seed2) are left
	 * as they are, so the same key can be rebuilt. A second call with the same arguments restores
	 * the data.
	 */
	public void cryptDris(int seed1, int initial_shuffle, int output_offset)
	{
		int [] key = new int[256];
		int [] state = new int[256];
		byte[] c = new byte[drisSize];
		DrisToByteArray(c);
		for(int i = 0; i < 256; i+=8)
		{
			Set4Ints(key, i, this.seed1);
			Set4Ints(key, i+4, this.seed2);
		}
		for(int i = 0; i < 256; i++)
		{
			state[i] = i;
		}
		int j = 0;
		for(int i = 0; i < 256; i++)
		{
			j = (j + state[i] + key[i] + seed1) % 256;
			int t = state[i];
			state[i] = state[j];
			state[j] = t;
		}
		int x = 0;
		int y = 0;
		// Starting at 16 keeps the seeds that the key block was built from unchanged.
		for(int pos = 16; pos < c.length; pos++)
		{
			x = (x + 1) % 256;
			y = (y + state[x] + initial_shuffle) % 256;
			int t = state[x];
			state[x] = state[y];
			state[y] = t;
			t = (state[x] + state[y] + output_offset) % 256;
			c[pos] ^= (byte)state[t];
		}
		ByteArrayToDris(c);
	}

	public void cryptApiData(byte [] data, int packed)
	{
		// Splits one packed int into three byte values: 0x00030201 gives seed1 = 1,
		// initial_shuffle = 2, output_offset = 3.
		cryptApiData(data, packed & 255, packed >> 8 & 255, packed >> 16 & 255);
	}

	/**
	 * Same keystream as cryptDris, but it XORs every byte of data in place.
	 */
	public void cryptApiData(byte [] data, int seed1, int initial_shuffle, int output_offset)
	{
		int [] key = new int[256];
		int [] state = new int[256];
		for(int i = 0; i < 256; i+=8)
		{
			Set4Ints(key, i, this.seed1);
			Set4Ints(key, i+4, this.seed2);
		}
		for(int i = 0; i < 256; i++)
		{
			state[i] = i;
		}
		int j = 0;
		for(int i = 0; i < 256; i++)
		{
			j = (j + state[i] + key[i] + seed1) % 256;
			int t = state[i];
			state[i] = state[j];
			state[j] = t;
		}
		int x = 0;
		int y = 0;
		for(int pos = 0; pos < data.length; pos++)
		{
			x = (x + 1) % 256;
			y = (y + state[x] + initial_shuffle) % 256;
			int t = state[x];
			state[x] = state[y];
			state[y] = t;
			t = (state[x] + state[y] + output_offset) % 256;
			data[pos] ^= (byte)state[t];
		}
	}

	/**
	 * Writes each char's low byte, followed by a zero terminator.
	 */
	public void SetAltLicenceName(StringBuffer str)
	{
		int i;
		for(i = 0; i < str.length(); i++)
		{
			_alt_licence_name[i] = (byte)str.charAt(i);
		}
		_alt_licence_name[i] = 0;
	}

	public StringBuffer GetProdCode()
	{
		StringBuffer s = new StringBuffer();
		// At most 8 characters are read.
		for(int i = 0; i < 8 && _prodcode[i] != 0; i++)
		{
			s.append((char)_prodcode[i]);
		}
		return s;
	}

	public StringBuffer GetFDDrive()
	{
		StringBuffer s = new StringBuffer();
		for(int i = 0; i < 128 && _fd_drive[i] != 0; i++)
		{
			s.append((char)_fd_drive[i]);
		}
		return s;
	}

	/**
	 * Fields are little-endian ints at fixed offsets. Fields after the first 40 bytes are shifted
	 * by offsetFor64Bit.
	 */
	public void ByteArrayToDris(byte[] c)
	{
		seed1 = Get4Bytes(c, 8);
		seed2 = Get4Bytes(c, 12);
		function = Get4Bytes(c, 16);
		flags = Get4Bytes(c, 20);
		execs_decrement = GetUnsignedInt(Get4Bytes(c, 24));
		data_crypt_key_num = Get4Bytes(c, 28);
		rw_offset = Get4Bytes(c, 32);
		rw_length = Get4Bytes(c, 36);
		for(int i = 0; i < 256; i++)
		{
			_alt_licence_name[i] = c[44 + offsetFor64Bit + i];
		}
		var_a = Get4Bytes(c, 300 + offsetFor64Bit);
		var_b = Get4Bytes(c, 304 + offsetFor64Bit);
		var_c = Get4Bytes(c, 308 + offsetFor64Bit);
		var_d = Get4Bytes(c, 312 + offsetFor64Bit);
		var_e = Get4Bytes(c, 316 + offsetFor64Bit);
		var_f = Get4Bytes(c, 320 + offsetFor64Bit);
		var_g = Get4Bytes(c, 324 + offsetFor64Bit);
		var_h = Get4Bytes(c, 328 + offsetFor64Bit);
		alg_number = Get4Bytes(c, 332 + offsetFor64Bit);
		ret_code = Get4Bytes(c, 336 + offsetFor64Bit);
		ext_err = Get4Bytes(c, 340 + offsetFor64Bit);
		type = Get4Bytes(c, 344 + offsetFor64Bit);
		model = Get4Bytes(c, 348 + offsetFor64Bit);
		sdsn = Get4Bytes(c, 352 + offsetFor64Bit);
		for(int i = 0; i < 8; i++)
		{
			// Only the first 8 of the 12 product code bytes are read back.
			_prodcode[i] = c[356 + offsetFor64Bit + i];
		}
		dongle_number = GetUnsignedInt(Get4Bytes(c, 368 + offsetFor64Bit));
		update_number = Get4Bytes(c, 372 + offsetFor64Bit);
		data_area_size = GetUnsignedInt(Get4Bytes(c, 376 + offsetFor64Bit));
		max_alg_num = Get4Bytes(c, 380 + offsetFor64Bit);
		execs = Get4Bytes(c, 384 + offsetFor64Bit);
		exp_day = Get4Bytes(c, 388 + offsetFor64Bit);
		exp_month = Get4Bytes(c, 392 + offsetFor64Bit);
		exp_year = Get4Bytes(c, 396 + offsetFor64Bit);
		features = GetUnsignedInt(Get4Bytes(c, 400 + offsetFor64Bit));
		net_users = Get4Bytes(c, 404 + offsetFor64Bit);
		alg_answer = Get4Bytes(c, 408 + offsetFor64Bit);
		fd_capacity = GetUnsignedInt(Get4Bytes(c, 412 + offsetFor64Bit));
		for(int i = 0; i < 128; i++)
		{
			_fd_drive[i] = c[416 + offsetFor64Bit + i];
		}
		swkey_type = Get4Bytes(c, 544 + offsetFor64Bit);
		swkey_exp_day = Get4Bytes(c, 548 + offsetFor64Bit);
		swkey_exp_month = Get4Bytes(c, 552 + offsetFor64Bit);
		swkey_exp_year = Get4Bytes(c, 556 + offsetFor64Bit);
	}

	public void DrisToByteArray(byte[] c)
	{
		for(int i = 0; i < c.length; i++)
		{
			// Random filler first, then every field is written over it. Only the unused bytes 40
			// to 43 + offset keep the random values.
			c[i] = (byte)(Math.random()*127.0D);
		}
		c[0] = 'D';
		c[1] = 'R';
		c[2] = 'I';
		c[3] = 'S';
		// The header length comes from drisSize, not from c.length.
		Set4Bytes(c, 4, drisSize);
		Set4Bytes(c, 8, seed1);
		Set4Bytes(c, 12, seed2);
		Set4Bytes(c, 16, function);
		Set4Bytes(c, 20, flags);
		// These casts keep the low 32 bits. ByteArrayToDris reads them back as unsigned, for 0 to
		// 4294967295.
		Set4Bytes(c, 24, (int)execs_decrement);
		Set4Bytes(c, 28, data_crypt_key_num);
		Set4Bytes(c, 32, rw_offset);
		Set4Bytes(c, 36, rw_length);
		for(int i = 0; i < 256; i++)
		{
			c[44 + offsetFor64Bit + i] = _alt_licence_name[i];
		}
		Set4Bytes(c, 300 + offsetFor64Bit, var_a);
		Set4Bytes(c, 304 + offsetFor64Bit, var_b);
		Set4Bytes(c, 308 + offsetFor64Bit, var_c);
		Set4Bytes(c, 312 + offsetFor64Bit, var_d);
		Set4Bytes(c, 316 + offsetFor64Bit, var_e);
		Set4Bytes(c, 320 + offsetFor64Bit, var_f);
		Set4Bytes(c, 324 + offsetFor64Bit, var_g);
		Set4Bytes(c, 328 + offsetFor64Bit, var_h);
		Set4Bytes(c, 332 + offsetFor64Bit, alg_number);
		Set4Bytes(c, 336 + offsetFor64Bit, ret_code);
		Set4Bytes(c, 340 + offsetFor64Bit, ext_err);
		Set4Bytes(c, 344 + offsetFor64Bit, type);
		Set4Bytes(c, 348 + offsetFor64Bit, model);
		Set4Bytes(c, 352 + offsetFor64Bit, sdsn);
		for(int i = 0; i < 12; i++)
		{
			c[356 + offsetFor64Bit + i] = _prodcode[i];
		}
		Set4Bytes(c, 368 + offsetFor64Bit, (int)dongle_number);
		Set4Bytes(c, 372 + offsetFor64Bit, update_number);
		Set4Bytes(c, 376 + offsetFor64Bit, (int)data_area_size);
		Set4Bytes(c, 380 + offsetFor64Bit, max_alg_num);
		Set4Bytes(c, 384 + offsetFor64Bit, execs);
		Set4Bytes(c, 388 + offsetFor64Bit, exp_day);
		Set4Bytes(c, 392 + offsetFor64Bit, exp_month);
		Set4Bytes(c, 396 + offsetFor64Bit, exp_year);
		Set4Bytes(c, 400 + offsetFor64Bit, (int)features);
		Set4Bytes(c, 404 + offsetFor64Bit, net_users);
		Set4Bytes(c, 408 + offsetFor64Bit, alg_answer);
		Set4Bytes(c, 412 + offsetFor64Bit, (int)fd_capacity);
		for(int i = 0; i < 128; i++)
		{
			c[416 + offsetFor64Bit + i] = _fd_drive[i];
		}
		Set4Bytes(c, 544 + offsetFor64Bit, swkey_type);
		Set4Bytes(c, 548 + offsetFor64Bit, swkey_exp_day);
		Set4Bytes(c, 552 + offsetFor64Bit, swkey_exp_month);
		Set4Bytes(c, 556 + offsetFor64Bit, swkey_exp_year);
	}
}
