/*
 * Evaluates one call to a named built-in function. A FunctionCall holds a name and an argument
 * array. evaluate normalises each argument through eprUtils.baseType, maps the name to a
 * BuiltinFunction constant through the table the enum fills as it initialises, and dispatches on
 * that constant. Strings serve as byte buffers with one byte per char: the hex, pack, value-read
 * and substring helpers convert between numbers, hex text and such strings. An unknown name or any
 * exception during evaluation is logged and yields null instead of being thrown.
 */
package unnamed;

import com.melrarix.eprServer.eprUtils;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONObject;
import org.json.XML;

public final class FunctionCall {

	private static Random random = new Random();
	/**
	 * Filled by the BuiltinFunction constructor, not here, so it holds entries only once the enum
	 * class has been initialised; fromName touches the enum and so triggers that.
	 */
	static Map<String, BuiltinFunction> builtinsByName = new HashMap<>(); 
	/**
	 * Each constant registers its "@" name in builtinsByName as it is constructed, so adding a
	 * constant with a new name is enough to make it callable.
	 */
	public enum BuiltinFunction {
		// generic functions
		BF_has ("@has"), 
		BF_hex ("@hex"), 
		BF_rhex ("@rhex"), 
		BF_pack8 ("@pack8"),
		BF_pack16 ("@pack16"),
		BF_pack16LE ("@pack16LE"),
		BF_val ("@val"),
		BF_valLE ("@valLE"),
		BF_val16 ("@val16"),
		BF_val16LE ("@val16LE"),
		
		// string functions
		BF_hexstr ("@hexstr"), 
		BF_substr ("@substr"), 
		BF_strlen ("@strlen"),
		BF_strcmp ("@strcmp"), 
		BF_strfill ("@strfill"), 
		BF_toUpperCase ("@toUpperCase"), 
		BF_toLowerCase ("@toLowerCase"), 
		BF_token ("@token"),
		
		// conversion functions
		BF_ipstr ("@ipstr"),
		BF_bool2int ("@bool2int"),
		BF_int2bool ("@int2bool"),
		BF_double2long ("@double2long"),
		BF_long2double ("@long2double"),
		BF_bool2str ("@bool2str"),
		
		// system functions
		BF_random ("@random"),
		BF_randomUUID ("@randomUUID"),
		BF_timenow ("@timenow"),
		
		//Arithmetic/Logic functions
		BF_add ("@add"),
		BF_minus ("@minus"),
		BF_mult ("@mult"),
		BF_div ("@div"),
		BF_equal ("@equal"),
		BF_greater ("@greater"),
		BF_less ("@less"),
		BF_bw_and ("@bw_and"),
		BF_and ("@and"),
		BF_or ("@or"),
		BF_not ("@not"),
		BF_shiftLeft ("@shiftLeft"),
		BF_shiftRight ("@shiftRight"),
		
		// colour conversion functions
		BF_hsb2rgb("@hsb2rgb"),
		BF_hsb2rgb_red("@hsb2rgb_red"),
		BF_hsb2rgb_green("@hsb2rgb_green"),
		BF_hsb2rgb_blue("@hsb2rgb_blue"),
		BF_rgb2hsb_hue("@rgb2hsb_hue"),
		BF_rgb2hsb_sat("@rgb2hsb_sat"),
		BF_rgb2hsb_bri("@rgb2hsb_bri"),
		
		// XML/JSON function
		BF_XMLtoJSONObject("@XMLtoJSONObject"), 
		
		// fallback for unrecognised names
		BF_unknown ("@unknownFunc");
		
		public static BuiltinFunction[] copyOfValues() {
		    return values().clone();
		}
		
		BuiltinFunction(String name) {
			builtinsByName.put(name,this);
		}
		
		/**
		 * A name missing from the table, including null, which HashMap reports as absent, maps to
		 * BF_unknown instead of null, so callers can compare without a null check.
		 */
		public static BuiltinFunction fromName(String value) {
			if (FunctionCall.builtinsByName.containsKey(value)) {
				return FunctionCall.builtinsByName.get(value);
			} else {
				return BuiltinFunction.BF_unknown;
			}
		}
	}
    private String functionName ;
    /**
     * Kept by reference; evaluate overwrites its entries with their baseType forms, so the
     * caller's array is changed too.
     */
    private Object[] arguments;

    public FunctionCall(String functionName, Object[] arguments) {
        this.functionName = functionName ;
    	this.arguments = arguments;
    }

 
	/**
	 * Cuts at the first NUL and drops everything after it, so "ab\0cd" gives "ab"; a string with
	 * no NUL comes back unchanged.
	 */
	private static String stripNulTerminator(String s) {
		int pos = 0;
		if ((pos = s.indexOf("\0")) >= 0) {
			return s.substring(0, pos);
		} else{
			return s;
		}
	}
	
	/**
	 * Reads pairs of hex digits into one char each; a trailing odd digit is ignored because len is
	 * length/2. With reverse the pairs are taken from the end, so "0102" gives chars 0x01,0x02
	 * normally and 0x02,0x01 reversed. A non-hex pair throws NumberFormatException, which evaluate
	 * turns into null.
	 */
	private static String decodeHex(String str, boolean reverse){
		int len = str.length() / 2;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			int ichar;
			if (reverse) {
				ichar = Integer.parseInt(str.substring((len - i - 1)*2, (len - i)*2), 16) & 0xff;
			} else {
				ichar = Integer.parseInt(str.substring(i*2, (i+1)*2), 16) & 0xff;
			}
			sb.append((char) ichar);
		}
		eprUtils.debug(5, "HEX parse: " +sb.toString());
		return sb.toString();
	}
	/**
	 * Writes two lowercase hex digits per char using only the low byte of its UTF-16 code unit, so
	 * "AB" gives "4142" and a char above 0xFF loses its high byte. The zero pad keeps every char
	 * at two digits, for example 0x0a becomes "0a".
	 */
	private static String encodeHex(String s) {
		int len = s.length();
		byte [] bytesArray = s.getBytes(Charset.forName("UTF-16BE"));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			eprUtils.debug(5, "encode HEX: " +bytesArray[2*i] +" " +bytesArray[2*i+1]);
			int ichar = bytesArray[2*i+1] & 0x00ff;
			if (ichar < 0x10) {
				sb.append("0");
			}
			sb.append(Integer.toHexString(ichar));
			
		}
		eprUtils.debug(5, "HEX encode: " +sb.toString());
		return sb.toString();
	}

	// reads the UTF-16BE character at the given character index as an int
	private static int readUInt16(byte [] bufArray, int offset) {
		int val;
		// For chars up to 0xFF the high byte is zero, so the result is simply the char's code.
		val = (bufArray[2*offset+0]) << 8 | (bufArray[2*offset+1]) & 0x00ff;
		return val;
	}
	private static int readValue(String s, int offset, int len, boolean le) {
		byte [] bytesArray = s.getBytes(Charset.forName("UTF-16BE"));
		if (len == 1) {
			return readUInt16(bytesArray, offset);
		} else if (le) {
			if (len == 2) {
				return readUInt16(bytesArray, offset+1) << 8
				| readUInt16(bytesArray, offset);
			} else if (len == 4) {
				return readUInt16(bytesArray, offset+3) << 24
				| readUInt16(bytesArray, offset+2) << 16
				| readUInt16(bytesArray, offset+1) << 8
				| readUInt16(bytesArray, offset);
			}
		} else {
			if (len == 2) {
				return readUInt16(bytesArray, offset) << 8
				| readUInt16(bytesArray, offset+1);
			} else if (len == 4) {
				return readUInt16(bytesArray, offset) << 24
				| readUInt16(bytesArray, offset+1) << 16
				| readUInt16(bytesArray, offset+2) << 8
				| readUInt16(bytesArray, offset+3);
			}
		}
		return 0;
	}
	/**
	 * param1 is the start index; a null param2 means "to the end". Text mode returns the chars,
	 * hex mode their hex. Example: substr of "ab\0cd" from 0 with null gives "ab", and hexstr of
	 * "AB" from 0 with length 2 gives "4142". A range past the end throws
	 * StringIndexOutOfBoundsException.
	 */
	private static String extractSubstring(String s, Object param1, Object param2, boolean inHex) {
		Integer startPos;
		eprUtils.debug(5, "getSubString: " +s);
		startPos = (Integer)param1;
		eprUtils.debug(5, "param1: " +startPos);
		
		if (param2 == null) {
			if (inHex) {
				return encodeHex(s.substring(startPos.intValue()));
			} else {
				return stripNulTerminator(s.substring(startPos.intValue()));
			}
		} else {
			// param2 is a length. Text mode cuts at the first NUL; hex mode keeps every char.
			Integer strlen = (Integer)param2; 
			eprUtils.debug(5, "param2: " +strlen);
			if (inHex) {
				return encodeHex(s.substring(startPos.intValue(), startPos.intValue() + strlen.intValue()));
			} else {
				return stripNulTerminator(s.substring(startPos.intValue(), startPos.intValue() + strlen.intValue()));
			}
		}
	}
	
	
	
	public final Object evaluate() {
		// Arguments are taken from this array only by index, so a call with too few elements
		// throws ArrayIndexOutOfBoundsException inside the try and yields null.
		int paramcount = arguments.length ;

		if (paramcount>0) {
			eprUtils.debug(3, "Param[0]: " +arguments[0]);
		}
		if (paramcount>=2) {
			eprUtils.debug(3, "Param[1]: " +arguments[1]);
		}
		if (paramcount>=3) {
			eprUtils.debug(3, "Param[2]: " +arguments[2]);
		}
		// Each argument is normalised before any case casts it, so the casts below assume the
		// forms baseType produces.
		for(int i = 0 ; i < arguments.length ; i++) {
			arguments[i] = eprUtils.baseType(arguments[i]);
		}


		BuiltinFunction bf = BuiltinFunction.fromName(functionName);

		if (bf == BuiltinFunction.BF_unknown) {
			eprUtils.log("Unknown built-in function. Ignored.... " + functionName);
			return null;
			
		} else {
			eprUtils.debug(3, "TRACE: " + "evaluateBuiltIn function " +functionName);
			
			try {			
				switch(bf) {
					case BF_has:
						// Only null or the empty string count as absent; 0, false and whitespace
						// all give true.
						return (arguments[0] != null && !(arguments[0] instanceof String && ((String)arguments[0]).isEmpty()));

					case BF_hex:
						return decodeHex((String)arguments[0], false);
						
					case BF_rhex:
						return decodeHex((String)arguments[0], true);
	
					case BF_pack8:
						// Keeps the low byte and turns it into a one-char string, so 300 (0x12c)
						// becomes the single char 0x2c.
						return decodeHex(String.format("%02x", ((Number)arguments[0]).intValue() & 0xff), false);
						
					case BF_pack16:
						// Gives two chars, high byte first: 0x1234 becomes chars 0x12 then 0x34.
						// The LE form below reverses them to 0x34 then 0x12.
						return decodeHex(String.format("%04x", ((Number)arguments[0]).intValue() & 0xffff), false);
					
					case BF_pack16LE:
						return decodeHex(String.format("%04x", ((Number)arguments[0]).intValue() & 0xffff), true);
						
					case BF_val16:
						return readValue((String)arguments[0], ((Integer)arguments[1]).intValue(), 2, false);
						
					case BF_val16LE:
						return readValue((String)arguments[0], ((Integer)arguments[1]).intValue(), 2, true);

					case BF_val:
						return readValue((String)arguments[0], 
								((Integer)arguments[1]).intValue(), ((Integer)arguments[2]).intValue(), false);
						
					case BF_valLE:
							return readValue((String)arguments[0], 
									((Integer)arguments[1]).intValue(), ((Integer)arguments[2]).intValue(), true);
							
						
						
					case BF_hexstr:
						// The arguments array must have a third element, null for "to the end"; a
						// two-element array throws and evaluate returns null.
						return extractSubstring((String)arguments[0], arguments[1], arguments[2], true);
						
					case BF_substr:
						return extractSubstring((String)arguments[0], arguments[1], arguments[2], false);
	
					case BF_ipstr:{
						String s = (String)arguments[0];
						Object param1 = arguments[1];
						
						String sbuf ;
	
						eprUtils.debug(5, "genIpStr: " +s);
						Integer startPos = (Integer)param1;
						eprUtils.debug(5, "param1: " +startPos);
					
						int l = readValue(s, startPos, 4, false);
						sbuf = String.format("%d.%d.%d.%d", (l >>> 24), ((l >> 16) & 0xFF), ((l >>8) & 0xFF), (l & 0xFF));
						return sbuf ;
					}
						
					case BF_strlen:
						// One character a byte, as the other string functions count.
						return ((String)arguments[0]).length();
						
					case BF_toUpperCase:
						return ((String)arguments[0]).toUpperCase();
					case BF_toLowerCase:
						return ((String)arguments[0]).toLowerCase();
	
					// @token(str, "-", 2);
					case BF_token:{
						String str = (String)arguments[0];
						String delim = (String)arguments[1];
						int index = (Integer)arguments[2];
						
						eprUtils.debug(3, "token str: " + str);
						eprUtils.debug(3, "token delim: " + delim);
						eprUtils.debug(3, "token index: " + index);
						// split takes a regular expression, so a delimiter such as "." or "|" must
						// be escaped, and trailing empty tokens are dropped. "a-b-c" with "-" and
						// 2 gives "c"; an index outside the resulting array gives null.
						String[] arr = str.split(delim);
						if (index >= 0 && index < arr.length) {
							return arr[index];
						} else {
							return null;
						}
					}
					case BF_strcmp:{
							// toString makes the comparison textual, so Integer 1 and String "1"
							// compare equal; a null argument throws and yields null.
							String s1  = arguments[0].toString();
							String s2  = arguments[1].toString();
							boolean b = s1.equals(s2);
							eprUtils.debug(3, "Strcmp s1: " +s1  +" s2: " +s2  +" result: " +b );
							return b;
						
					}
						
					case BF_strfill:{
						int len = (Integer)arguments[1];
						
						if (len > 0) {
							byte [] tempArray = new byte[len];
							// byteValue keeps only the low 8 bits of the fill value, so 0x141
							// fills with 0x41; a length of zero or below returns the empty string.
							Arrays.fill(tempArray, ((Integer)arguments[0]).byteValue());
							return eprUtils.toString(tempArray);
						} else {
							return "";
						}
					}
						
					case BF_bool2int:
						return (((Boolean)arguments[0]).booleanValue()?  1: 0);
						
					case BF_int2bool:
						if (((Integer)arguments[0]).intValue() == 0) {
							return false ;
						} else {
							return true ;
						}
	
					case BF_bool2str:
						if (((Boolean)arguments[0]).booleanValue() == true) {
							return  "true" ;
						} else {
							return  "false" ;
							
						}
	
					case BF_double2long:{
						// The factor defaults to 1.0 when the second argument is null or neither
						// Double nor Integer, but the argument array still needs a second element.
						Double magFactor = 1.0;
						if (arguments[1] != null && arguments[1] instanceof Double) {
							magFactor = (Double)arguments[1];
						} else if (arguments[1] != null && arguments[1] instanceof Integer) {
							magFactor = ((Integer)arguments[1]).doubleValue();
						}
						Double val = ((Number)arguments[0]).doubleValue() * (magFactor);
						// intValue truncates toward zero, so 2.57 with factor 10 gives 25 and
						// -2.57 gives -25; the result is an Integer.
						return val.intValue();
					}
					
					case BF_long2double:
						return ((Integer)arguments[0]).doubleValue();
					
	
					case BF_random:{
						int val = 0;
						// Appends one random byte per iteration, so a count of 2 gives 0..65535. A
						// count of 4 can give a negative int, and each byte past the fourth shifts
						// the oldest one out. A count of zero or less returns 0.
						for (int i = 0 ; i <  ((Integer)arguments[0]).intValue() ; i++) {
							int r1 = random.nextInt(256);
							val = (val << 8) | r1;
						}
						eprUtils.debug(5, "rand: maxVal: " +val);
						return (val);
					}
	
					case BF_randomUUID:{
						String val = UUID.randomUUID().toString();
						return (val);
					}
	
					case BF_timenow:{
						// Milliseconds since the epoch, returned as a Long.
						return (System.currentTimeMillis());
					}
					
					case BF_add:{
						// Takes any Number and truncates it to int first, so 1.9 plus 1 gives 2;
						// minus below accepts only Integer.
						int val = ((Number)arguments[0]).intValue() + ((Number)arguments[1]).intValue();
						return val;
					}
					case BF_minus:{
						int val = ((Integer)arguments[0]).intValue() - ((Integer)arguments[1]).intValue();
						return val;
					}
					case BF_mult:{
						// A Double first operand keeps a double result; otherwise both must be
						// Integer. In every branch the second operand must be Integer.
						if(arguments[0] instanceof Double){
							double val = ((Double)arguments[0])*((Integer)arguments[1]).intValue();
							return val;
						} else {
							int val = ((Integer)arguments[0]).intValue() * ((Integer)arguments[1]).intValue();
							return val;
						}
					}
					case BF_div:{
						if(arguments[0] instanceof Double){
							double val = ((Double)arguments[0])/((Integer)arguments[1]).intValue();
							return val;
						} else {
							// Integer division truncates toward zero, 7/2 gives 3; a zero divisor
							// throws ArithmeticException and yields null, while the Double branch
							// returns Infinity or NaN instead.
							int val = ((Integer)arguments[0]).intValue() / ((Integer)arguments[1]).intValue();
							return val;
						}
					}
					case BF_equal:{
						// Uses equals, so values of different boxed types never match: Integer 1
						// and Double 1.0 give false.
						boolean val = arguments[0].equals(arguments[1]);
						return val;
					}
					case BF_greater:{
						boolean val = ((Integer)arguments[0]) > ((Integer)arguments[1]);
						return val;
					}
					case BF_less:{
						boolean val = ((Integer)arguments[0]) < ((Integer)arguments[1]);
						return val;
					}					
					case BF_bw_and:{
						int val = ((Integer)arguments[0]) & ((Integer)arguments[1]);
						return val;
					}
					case BF_and:{
						boolean b1 = (Boolean)arguments[0];
						boolean b2 = (Boolean)arguments[1];

						return b1 && b2;
					}
					case BF_or:{
						boolean b1 = (Boolean)arguments[0];
						boolean b2 = (Boolean)arguments[1];

						return b1 || b2;
					}
					case BF_not:{
						boolean b1 = (Boolean)arguments[0];

						return !b1;
					}
					case BF_shiftLeft:{
						// Java uses only the low five bits of the shift count, so a count of 33
						// shifts by 1.
						int val = ((Integer)arguments[0]) << ((Integer)arguments[1]);
						return val;
					}
					case BF_shiftRight:{
						// Arithmetic shift, so negative values stay negative: -8 shifted by 1
						// gives -4.
						int val = ((Integer)arguments[0]) >> ((Integer)arguments[1]);
						return val;
					}
					case BF_hsb2rgb:{
						// Every argument is converted to Double first because hsbToRgb casts its
						// parameters to Double; this case returns the whole int array.
						return hsbToRgb(Double.valueOf(((Number)arguments[0]).doubleValue()), 
								Double.valueOf(((Number)arguments[1]).doubleValue()), 
								Double.valueOf(((Number)arguments[2]).doubleValue()));

					}
					case BF_hsb2rgb_red:{
						int [] rgbVal = hsbToRgb(Double.valueOf(((Number)arguments[0]).doubleValue()), 
								Double.valueOf(((Number)arguments[1]).doubleValue()), 
								Double.valueOf(((Number)arguments[2]).doubleValue()));
						return rgbVal[0];
					}
					case BF_hsb2rgb_green:{
						int [] rgbVal = hsbToRgb(Double.valueOf(((Number)arguments[0]).doubleValue()), 
								Double.valueOf(((Number)arguments[1]).doubleValue()), 
								Double.valueOf(((Number)arguments[2]).doubleValue()));
						return rgbVal[1];
					}
					case BF_hsb2rgb_blue:{
						int [] rgbVal = hsbToRgb(Double.valueOf(((Number)arguments[0]).doubleValue()), 
								Double.valueOf(((Number)arguments[1]).doubleValue()), 
								Double.valueOf(((Number)arguments[2]).doubleValue()));
						return rgbVal[2];
					}
					case BF_rgb2hsb_hue:{
						// Returns hue 0..360 with saturation and brightness 0..1; each argument
						// must be an Integer.
						Float [] hsbFloats = rgbToHsb(arguments[0], arguments[1], arguments[2]);

						return hsbFloats[0];
					}
					case BF_rgb2hsb_sat:{
						Float [] hsbFloats = rgbToHsb(arguments[0], arguments[1], arguments[2]);

						return hsbFloats[1];
					}
					case BF_rgb2hsb_bri:{
						Float [] hsbFloats = rgbToHsb(arguments[0], arguments[1], arguments[2]);

						return hsbFloats[2];
					}
					case BF_XMLtoJSONObject:{
						JSONObject jObj = XML.toJSONObject((String)arguments[0]);
						return jObj;
					}
					
					// Unreachable for BF_unknown, which is handled before the switch; after it,
					// control falls to the log and null below.
					default:
						eprUtils.log("Unknown built-in function. Ignored.... " + functionName);
				}
			} catch(Exception ex) {
				eprUtils.log("Unexpected error in evaluating builtin function " + functionName + " " + ex.toString());
			}
		}
		// Reached after the default case and after any caught exception, so a failed call logs
		// both the error and this message before returning null.
		eprUtils.log("Unknown built-in function. Ignored.... " + functionName);
		return null;
	}	
	
	private static Float[] rgbToHsb(Object colourRParam, Object colourGParam, Object colourBParam) {
		// Each channel is expected in 0..255 and becomes a 0..1 fraction below; a non-Integer
		// value throws ClassCastException.
		int colourR = (Integer)eprUtils.baseType(colourRParam);
		int colourG = (Integer)eprUtils.baseType(colourGParam);
		int colourB = (Integer)eprUtils.baseType(colourBParam);
		
		float r = (float)((float)colourR/255.0);
		float g = (float)((float)colourG/255.0);
		float b = (float)((float)colourB/255.0);

		float maxColour = Math.max(Math.max(r, g), b);
		float delta = (float)(maxColour - Math.min(Math.min(r, g), b));

		float h;
		float s;
		// The hue formula depends on which channel is largest; when all three are equal delta is
		// zero and hue is fixed at 0 to avoid dividing by it.
		if (delta != 0) {
			if (r == maxColour) {
				// Example: (0,255,0) makes green the maximum, so h = 2 + (0-0)/1 = 2, which the
				// multiplication below turns into 120.
				h = ((g - b) / delta);
			} else if (g == maxColour) {
				h = (2 + (b - r) / delta);
			} else {
				h = (4 + (r - g) / delta);
			}

			h = h * 60;
			// The red branch can go negative, for instance when blue exceeds green; adding 360
			// keeps hue within 0..360.
			if (h < 0) {
				h += 360;
			}
		} else {
			h = 0;
		}

	
		if (maxColour == 0) {
			s = 0;
		} else {
			s = delta / maxColour;
		}

		Float [] hsbFloats = {h, s, maxColour};
		
		return hsbFloats;
	}
	/**
	 * @ingroup EprParser
	 * convert HSB values to RGB colour array
	 * 
	 * NOTE: ensure that paramaters are in range otherwise return black i.e {0, 0, 0}
	 * 
	 * @param hueParam - float/double Hue value from 0 to 360
	 * @param saturationParam - float/double Saturation value from 0 to 1.0
	 * @param brightParam - float/double Brightness value from 0 to 1.0
	 * @return array of 3 ints, representing red, green and blue colour values in the range 0 to 255
	 */
	private static int[] hsbToRgb(Object hueParam, Object saturationParam, Object brightParam) {
		// These casts need Double values, which the callers in evaluate supply; an Integer here
		// would throw.
		Double hue = (Double)eprUtils.baseType(hueParam);
		Double saturation = (Double)eprUtils.baseType(saturationParam);
		Double bright = (Double)eprUtils.baseType(brightParam);
		
		double red, green, blue;
		eprUtils.debug(4, "HSB: " +hue +" " +saturation +" " +bright);
		// Any parameter outside its range returns black at once, without computing anything
		// further.
		if (hue < 0 || hue > 360 || saturation < 0.0 || saturation > 1.0 || bright < 0.0 || bright > 1.0) {
			// return black
			int [] rgbInts = {0, 0, 0};
			return rgbInts;
		} else if (saturation == 0.0) {
			// With no saturation every channel equals the brightness, giving a grey.
			red = green = blue = bright;
		} else {
			// 360 is wrapped to 0 so that hue/60 stays below 6 and picks one of the six sectors.
			if (hue == 360.0) {
				// make the range 0 to 360 for h
				hue = 0.0;
			}
			Double dhue = (hue/60.0);
			// i is the 60-degree sector and f the position within it; p, q and t are the falling
			// and rising channel values that the switch assigns by sector.
			int i = dhue.intValue() ;
			double f = dhue - i;
			double p = bright * (1.0 - saturation);
			double q = bright * (1.0 - saturation * f);
			double t = bright * (1.0 - saturation * (1.0 - f));
			// Example: hue 120 with s=1, b=1 gives i=2, f=0, p=0 and t=0, so the result is (0,
			// 255, 0). The default case covers sector 5.
			switch (i) {
				case 0: red = bright; green = t; blue = p; break;
				case 1: red = q; green = bright; blue = p; break;
				case 2: red = p; green = bright; blue = t; break;
				case 3: red = p; green = q; blue = bright; break;
				case 4: red = t; green = p; blue = bright; break;
				default: red = bright; green = p; blue = q; break;
			}
		}
		// Adding 0.5 before the int cast rounds to nearest, so 0.5 brightness gives 128 instead of
		// 127.
		int rInt = (int)((red) * 255 + 0.5);
		int gInt = (int)((green) * 255 + 0.5);
		int bInt = (int)((blue) * 255 + 0.5);
		eprUtils.debug(4, "RGB: " +Integer.toHexString(rInt) +" " +Integer.toHexString(gInt) +" " +Integer.toHexString(bInt));

		int [] rgbInts = {rInt, gInt, bInt};
		
		return rgbInts;

	}
	
	


}
