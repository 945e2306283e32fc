/*
 * Turns a template string into a JSON expression tree. Plain text becomes string-literal nodes,
 * each #{...} section is parsed as an expression, and the pieces are joined in order by opConcat
 * nodes. parse first lexes the whole input into one TokenStream, tracking whether it is in text,
 * just after '#', or inside an expression. A second pass walks those tokens, attaches leaf JSON
 * nodes to symbol and literal tokens, and copies each expression's tokens into its own stream.
 * That stream feeds a recursive-descent chain from parseAssignment through conditional, logical,
 * bitwise, equality, relational, shift, additive and multiplicative levels down to parseUnary and
 * parsePostfix, which all share the stream's position; failures are logged through eprUtils.log
 * and a failing parse method returns null.
 */
package unnamed;

import com.melrarix.eprServer.eprUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Declares no fields; all parse state lives in the TokenStream objects that parse creates on each
 * call, and Token and TokenStream are inner classes, so they are created through an instance.
 */
public final class TemplateParser {
	
	/**
	 * An append-only token list with a read position. add never moves the position, peek reads at
	 * it, advance moves it forward and rewind moves it back, which lets parseUnary and
	 * parseAssignment back up and try another rule.
	 */
	public final class TokenStream {
		
		// fields
		private List<Token> tokens;
		
		/**
		 * Index of the current token, starting at 0; advance can push it past the last token,
		 * after which peek returns null.
		 */
		private int position;
		
	   /**
		* <code>peek</code> gets the token currently at the stream position but does not advance the position.
		*/	  
		public final Token peek() {
			
			// Only the upper bound is checked, so running off the end yields null instead of an
			// exception; parse's second pass relies on that null to end its loop.
			if (this.position < this.tokens.size()) {
				
				return this.tokens.get(this.position);
			}
			
			return null;
		}
		
	   /**
		* <code>rewind</code> sets the stream position to a previosly known position.	
		*
		* @param token represents the token at te desired position
		*/	      	  
	    public final void rewind (Token token) {
	        
	    	// indexOf compares with equals, which Token does not override, so this finds the very
	    	// token object given; the token must be one held by this stream, since otherwise
	    	// indexOf yields -1.
	    	this.position = this.tokens.indexOf(token);
	    }
	   
	   /**
		* <code>add</code> appends a token to the end of the stream
		*
		* @param token token to be added
		*/	  	   
	    public final void add (Token token) {
	        
	    	this.tokens.add(token);
	    }
	 
	   
	   /**
		* <code>advance</code> advances the stream position from one position to the next and gets the next token.
		* 
		* @return the token at the next position
		*/	      	  	    
	    public final Token advance () {
	        
	    	// Moves first and then peeks, so the returned token is the new current one, or null
	    	// once the end is passed.
	    	this.position = this.position+1;
	    	return this.peek();
	    }
	    
	   /**
		* TokenStream constructor
		*/	   
	    public TokenStream () {
	    	
	    	this.tokens = new ArrayList<>();
	    	this.position = 0;
	    }
	    
	}
	
	/**
	 * Immutable apart from node, which parse's second pass fills with the JSON leaf for SYMBOL,
	 * INT_LIT and STRING_LIT tokens inside an expression, so parsePostfix can return it directly.
	 */
	public final class Token {
		
		// fields
	    public final TokenType type;
	    
	    public final String text;
	    
	    public final int intValue;
	    
	    /**
	     * Stays null for operators, brackets and text outside expressions; only tokens that
	     * parsePostfix accepts as a primary need it.
	     */
	    public JSONObject node;
	    
	   /**
		* <code>toString</code> gets a string representation of the token for debugging purposes
		*
		* @return a string reprsenting a token
		*/	  	    
	    @Override
	    public final String toString () {
	    	
	    	// Literal and symbol tokens show their payload; every other type prints just its enum
	    	// name, e.g. PLUS.
	    	if (this.type == TokenType.SYMBOL) {
	    		
	    		return "SYMBOL<" + this.text + ">";
	    	}
	    	else if (this.type == TokenType.STRING_LIT) {
	    		
	    		return "STRING_LIT<" + this.text + ">";
	    	}
	    	else if (this.type == TokenType.INT_LIT) {
	    		
	    		return "INT_LIT<" + this.intValue + ">";
	    	}
	    	else {
	    		
	    		return this.type.toString();
	    	}
	    }
	     
	    
	    // -- Constructors
	    
	   /** 
		* Token constructor
		*
	    * @param type token type
	    * @param text string for a STRING_LIT type token or the symbol for SYMBOL type token
	    * @param intValue integer for a INT_LIT type token
	    */	
	    private Token (TokenType type,String text,int intValue)
	    {
	        this.type		= type;
	        this.text		= text;
	        this.intValue	= intValue;
	        this.node		= null;
	        
	        // Logs every created token at debug level 5, so lexing a template traces each token in
	        // order.
	        eprUtils.debug (5, "New Token: " + this.toString());
	    }
	    
	   /** 
		* Token constructor
		*
	    * @param type token type
	    */	    
	    public Token (TokenType type)
	    {
	    	// Operator and bracket tokens carry no payload, so text is empty and intValue is 0.
	    	this (type, "" , 0);
	    }
	    
	   /** 
		* Token constructor
		*
	    * @param type token type
	    * @param text string for a STRING_LIT type token or the symbol for SYMBOL type token
	    */		    
	    public Token (TokenType type, String text)
	    {
	        this (type, text, 0);
	    }
	    
	   /** 
		* Token constructor
		*
	    * @param type token type
	    * @param intValue integer for a INT_LIT type token
	    */	
	    public Token (TokenType type, int intValue)
	    {
	        this (type, "", intValue);
	    }   

	}
	
    /**
     * STRING_LIT covers both quoted literals inside an expression and plain template text outside
     * one; SEMICOL is the separator parseConditional expects between its two branches.
     */
    public enum  TokenType {
    	
    	LPAREN,  			//	(
        RPAREN,  			//	)
        LSQUARE, 			//	[
        RSQUARE, 			//	]
        /**
         * EXPRSTART and EXPREND bracket each expression; the second pass splits the token list on
         * them, and EXPREND also ends every expression stream so the parse methods find a token to
         * peek at.
         */
        EXPRSTART,             //    #{
        EXPREND,             //    }
        
        PLUS,                //    +
        MINUS,               //    -
        MULT,                //    *
        DIV,                 //    /
        MODULO,              //    %
        EQUAL,               //    ==
        GREATER,             //    >
        LESS,                //    <
        NOT_EQUAL,           //    !=
        GREATER_EQUAL,       //    >=
        LESS_EQUAL,          //    <=
        AND,                 //    &
        OR,                  //    |
        XOR,                 //    ^
        NOT,                 //    ~
        LAND,                //    &&
        LOR,                 //    ||
        LNOT,                //    !
        SHIFT_RIGHT,         //    >>
        SHIFT_LEFT,          //    <<
        QUESTION,            //    ?
        SEMICOL,             //    :
        ASSIGN,              //    =
        DOT,                 //    .
        COMMA,               //    ,
        
        STRING_LIT,
        INT_LIT,
        SYMBOL; 
    }
		
	// -- static methods

   /**
	* <code>readText</code> reads text characters from the text string starting from the start position.
	* Text characters will be scanned until the start of an expression context  #{ is peeked.
	*
	* @param text text string
	* @param start start position in the text string
	*/	      
	private static String readText (String text, int start) {
		
		int i 		= start;
		boolean hash 	= false;
		
		for (; i < text.length(); i++) {
			
		    Character c = text.charAt(i);
		    
	        // The '#' was recorded on the previous step, so '{' ends the text only directly after
	        // '#'; a lone '#' or '{' stays part of the text.
	        if (hash && c == '{') {
	        	// i-1 drops the '#', so "ab#{x}" read from 0 returns "ab" and parse resumes at
	        	// that '#'. Callers never start on a '#' followed by '{', so the result is never
	        	// empty and the caller always advances.
	        	return text.substring(start, i-1);
	        }
	        
	        if (c == '#') {
	            hash 	= true;
	        } 
	        else {
	            hash 	= false;
	        }
		}
		
		// No "#{" was found, so the rest of the string is text.
		return text.substring(start, i);
	}  
	
   /**
	* <code>readStringLiteral</code> reads string literal characters from the text string starting from the start position.
	*
	* @param text text string
	* @param start start position in the text string
	*/	  		
	private static String readStringLiteral (String text, int start) {
		
		int i 		= start;
		
		for (; i < text.length(); i++) {
			
		    Character c = text.charAt(i);

	        // There is no escape handling: the literal ends at the first double quote, and neither
	        // quote is in the result, so parse skips length plus 2 characters.
	        if (c == '\"') {
	        	
	        	return text.substring(start, i);
	        }
		}
		
		eprUtils.log ("Syntax error: String literal not terminated: " + text);
	    // When unterminated, everything to the end is returned; parse's index then lands one past
	    // the end of the input and the lexing loop stops.
	    return text.substring(start, i);
	}  
	
   /**
	* <code>readIdentifier</code> reads an identifier made of letters, digits, underscores, dollar signs and at signs.
	*
	* @param text text string
	* @param start start position in the text string
	*/	  			
	private static String readIdentifier (String text, int start) {
		
		int i = start;
		
		while (i < text.length()) {
			
		    Character c = text.charAt(i);

	        // '$' and '@' count as identifier characters, so "$" and "$$" reach parse as symbols.
	        // Digits count too, so numbers are read by this same method and sorted out by
	        // isNumber.
	        if (Character.isLetter(c) || Character.isDigit(c) || c == '_' || c == '$' || c == '@') {
	        	i++;
	        }
	        else {
	        	// Returns an empty string when the start character is not allowed, which parse
	        	// treats as a bad character.
	        	return text.substring(start, i);
	        }
		}
		
		return text.substring(start, i);
	}  
	
   /**
	* <code>isNumber</code> tests if the given string is a proper decimal, hexadecimal or octal number.
	*
	* @param in string that represents an number in the form: 18, 0x12
	*/	  	
	private static boolean isNumber (String in) {
		
		try {
			
			// Only strings starting with a digit are tried. Integer.decode reads "0x" as hex and a
			// leading 0 as octal, so "18" and "0x12" both give 18 and "010" gives 8.
			if (in.length() > 0 && (Character.isDigit(in.charAt(0)) || in.startsWith("0x"))) {
				
				Integer.decode(in);
				return true;
			}
			
			return false;
		}
		catch (NumberFormatException nfe) {
			
			// A digit-led string that does not decode, such as "9ab", "089" or a value beyond int
			// range, is reported here and then lexed as a SYMBOL by parse.
			eprUtils.log ("Syntax error: symbol can not start with a digit: " + in);
			return false;
		}
	}
	
	/**
	 * Builds an object holding operator plus two named children; the key names vary by operator,
	 * e.g. left/right, base/index, name/params. With org.json a null child leaves its key out, as
	 * for a call without arguments.
	 */
	private static JSONObject makeBinaryNode (String op,String nodename1,JSONObject node1,String nodename2,JSONObject node2)
    {
        JSONObject result = new JSONObject();

		result.put("operator", op);
        result.put(nodename1, node1);
        result.put(nodename2, node2);

        return result;
    }
	
	

	
	// methods
	
	private JSONObject parsePostfix (TokenStream cursor)
	{
	    // Parses a primary (a symbol, a literal or a parenthesized expression), then any run of
	    // [index], (arguments) and .field suffixes; returns null and logs when no primary is
	    // found. The primary's node comes from the token's node field, set by parse before this
	    // runs.
	    JSONObject result = null;

	    Token t = cursor.peek();

	    if (t.type == TokenType.SYMBOL || t.type == TokenType.INT_LIT || t.type == TokenType.STRING_LIT)
	    {
	        cursor.advance();
	        result = t.node;
	    }
	    else if (t.type == TokenType.LPAREN)
	    {
	        cursor.advance();
	        // Parentheses restart at the top level, so an assignment is allowed inside them.
	        JSONObject n = parseAssignment(cursor);
	        if (n != null)
	        {
	            t = cursor.peek();
	            if (t.type == TokenType.RPAREN) {
	                cursor.advance();
	                result = n;
	            } else {
					result = null;
	            	eprUtils.log ("Parse error: primary expression parentisis mismatch");
	            	eprUtils.log ("Parse error: primary expression unexpexted token");
	            }

	        } else {
	        	result = null;
	        	eprUtils.log("Parse error: primary expression unexpexted token");
	        }
	    } 
	    else {
	    	result = null;
	    	eprUtils.log("Parse error: primary expression unexpexted token");
	    }

	    if (result != null)
	    {
	        t = cursor.peek();

	        // Suffixes wrap the result from left to right: f(x)[0] becomes opIndex(opFunction(f,
	        // x), 0). EXPREND closes each expression stream and matches none of these types, so
	        // reaching it ends the loop.
	        while (t.type == TokenType.LSQUARE || t.type == TokenType.LPAREN || t.type == TokenType.DOT)
	        {
	            if ((t = cursor.peek()).type == TokenType.LSQUARE)
	            {
	                JSONObject n;

	                cursor.advance();

	                if ((n = parseAssignment(cursor)) != null)
	                {
	                    if ((t = cursor.peek()).type == TokenType.RSQUARE) {
	                        cursor.advance();
	                        result = makeBinaryNode("opIndex","base",result,"index",n);
	                    } else {
	                        eprUtils.log("Parse error: postFix bad index expression");
	                    }
	                } else {
	                    eprUtils.log("Parse error: postFix bad index expression");
	                }

	            } 
	            else if ((t = cursor.peek()).type == TokenType.LPAREN)
	            {
	                // advance returns the token after '(', so an empty argument list is detected
	                // here; the resulting node has no params key.
	                if ((t = cursor.advance()).type == TokenType.RPAREN) {
	                    cursor.advance();
	                    result = makeBinaryNode("opFunction","name",result,"params",null);
	                }
	                else
	                {
	                    // The arguments are parsed by parseList, which stops before the closing
	                    // ')'.
	                    JSONObject list = parseList(cursor);

	                    if (list != null)
	                    {
	                        t = cursor.peek();

	                        if (t.type == TokenType.RPAREN) {
	                            cursor.advance();
	                            result = makeBinaryNode("opFunction","name",result,"params",list);
	                        } else {
	                            eprUtils.log("Parse error: postFix bad parameter list");
	                        }
	                    } else {
	                        eprUtils.log("Parse error: postFix bad parameter list");
	                    }

	                }
	            } 
	            else if ((t = cursor.peek()).type == TokenType.DOT) {
	                cursor.advance();

	                // The field side is a whole postfix expression, so a.b.c nests to the right as
	                // opDot(a, opDot(b, c)), and a.b[0] gives opDot(a, opIndex(b, 0)).
	                JSONObject n = parsePostfix(cursor);

	                if (n != null) {
	                    result = makeBinaryNode("opDot","base",result,"field",n);
	                } else {
	                    eprUtils.log("Parse error: postFix bad filed selection expression");
	                }
	            }

	            t = cursor.peek();
	        }
	        
	    } else {
	    	eprUtils.log("Parse error: postFix unexpexted token");
	    }

	    return result;
	}

	/**
	 * Parses comma-separated assignments into a right-nested chain: a, b, c becomes opList(a,
	 * opList(b, c)). A single element is returned as it is, without an opList node.
	 */
	private JSONObject parseList (TokenStream cursor)
	{
	    JSONObject result = null;

	    if ((result = parseAssignment(cursor)) != null)
	    {
	        Token t = cursor.peek();

	        if (t.type == TokenType.COMMA)
	        {
	            cursor.advance();

	            JSONObject list = null;

	            if ((list = parseList(cursor)) != null) {
	                result = makeBinaryNode("opList","object",result,"list",list);
	            }
	        }
	    } else {
	    	eprUtils.log("Parse error: unexpexted token");
	    }

	    return result;
	}
	

	/**
	 * Tries a postfix expression first and, only if that fails, looks for a prefix +, -, ~ or !,
	 * which applies to a further unary expression, so "--x" (two MINUS tokens) gives
	 * opUMinus(opUMinus(x)).
	 */
	private JSONObject parseUnary (TokenStream cursor)
	{
	    JSONObject result = null;
	    Token t = cursor.peek();

	    if ((result=parsePostfix(cursor)) == null)
	    {
	        // parsePostfix may have advanced before failing, for example past a '(', so the
	        // position is restored before the prefix operators are tried.
	        cursor.rewind(t);
	        t = cursor.peek();

	        if (t.type == TokenType.PLUS || t.type == TokenType.MINUS || t.type == TokenType.NOT || t.type == TokenType.LNOT)
	        {
	            cursor.advance();

	            JSONObject n = null;

	            if ((n = parseUnary(cursor)) != null)
	            {
	                JSONObject node = new JSONObject();

	                // Only PLUS, MINUS, NOT and LNOT reach here, so the last branch stands for
	                // LNOT.
	                node.put("operator", (t.type == TokenType.PLUS ? "opUPlus" : 
	               	          (t.type == TokenType.MINUS ? "opUMinus" : 
	               		      (t.type == TokenType.NOT ? "opNot" : 
	               		      "opLNot"))));
	                node.put("uexpr", n);

	                result = node;
	            }
	        }
	    }

	    if (result == null) {
	    	eprUtils.log("Parse error: unexpexted token");
	    }

	    return result;
	}
	

	/**
	 * Each *, / or % takes its operands from parseUnary, so -a * b is opMult(opUMinus(a), b).
	 */
	private JSONObject parseMultiplicative (TokenStream cursor)
	{
	    JSONObject result = null;

	    if ((result = parseUnary(cursor)) != null)
	    {
	        Token t = cursor.peek();

	        while (t.type == TokenType.MULT || t.type == TokenType.DIV || t.type == TokenType.MODULO)
	        {
	            cursor.advance();

	            JSONObject n = null;

	            // The multiplicative, additive and shift levels loop, taking each right operand
	            // from the next tighter level, so a chain nests to the left. a - b - c builds
	            // opMinus(opMinus(a, b), c). The looser levels recurse on themselves.
	            if ((n = parseUnary(cursor)) == null)
	                break;
	            // Reached only when the right operand parsed; on failure the loop breaks with the
	            // operator already consumed and returns the left part built so far.
	            result = makeBinaryNode((t.type == TokenType.MULT ? "opMult" : 
	               	          (t.type == TokenType.DIV ? "opDiv" : "opModulo")),
	                               "left",result,"right",n);
	            t = cursor.peek();
	        }
	    } else {
	    	eprUtils.log("Parse error: unexpexted token");
	    }

	    return result;
	}

	/**
	 * Each operand is a full multiplicative expression, so a + b * c gives opPlus(a, opMult(b,
	 * c)).
	 */
	private JSONObject parseAdditive (TokenStream cursor)
	{
	    JSONObject result = null;

	    if ((result = parseMultiplicative(cursor)) != null)
	    {
	        Token t = cursor.peek();

	        while (t.type == TokenType.PLUS || t.type == TokenType.MINUS)
	        {
	            cursor.advance();

	            JSONObject n = null;

	            if ((n = parseMultiplicative(cursor)) == null)
	                break;
	            result = makeBinaryNode((t.type == TokenType.PLUS ? "opPlus" : "opMinus"),
	                               "left",result,"right",n);
	            t = cursor.peek();
	        }
	    } else {
	    	eprUtils.log("Parse error: unexpexted token");
	    }

	    return result;
	}

	/**
	 * Shift is looser than additive, so a << b + c shifts a by the sum b + c.
	 */
	private JSONObject parseShift (TokenStream cursor)
	{
	    JSONObject result = null;

	    if ((result = parseAdditive(cursor)) != null)
	    {
	        Token t = cursor.peek();

	        while (t.type == TokenType.SHIFT_LEFT || t.type == TokenType.SHIFT_RIGHT)
	        {
	            cursor.advance();

	            JSONObject n = null;

	            if ((n = parseAdditive(cursor)) == null)
	                break;
	            result = makeBinaryNode((t.type == TokenType.SHIFT_LEFT ? "opShiftLeft" : "opShiftRight"),
	                               "left",result,"right",n);
	            t = cursor.peek();
	        }
	    } else {
	    	eprUtils.log("Parse error: unexpexted token");
	    }

	    return result;
	}

	
	/**
	 * At most one operator is handled per call, and the right side recurses here, so a < b < c
	 * becomes opLess(a, opLess(b, c)).
	 */
	private JSONObject parseRelational (TokenStream cursor)
	{
	    JSONObject result = null;

	    if ((result = parseShift(cursor)) != null)
	    {
	        Token t = cursor.peek();

	        if (t.type == TokenType.LESS || t.type == TokenType.GREATER || t.type == TokenType.LESS_EQUAL || t.type == TokenType.GREATER_EQUAL)
	        {
	            cursor.advance();

	            JSONObject n = null;

	            if ((n = parseRelational(cursor)) != null) {
	                result = makeBinaryNode((t.type == TokenType.LESS ? "opLess" : 
	               	         (t.type == TokenType.GREATER ? "opGreater" : 
	               		     (t.type == TokenType.LESS_EQUAL ? "opLessEqual" : 
	               		     "opGreaterEqual"))),
	                               "left",result,"right",n);
	            }
	        }
	    } else {
	    	eprUtils.log("Parse error: unexpexted token");
	    }

	    return result;
	}

	
	/**
	 * Equality binds looser than relational, so a < b == c < d compares two opLess nodes with
	 * opEqual.
	 */
	private JSONObject parseEquality (TokenStream cursor)
	{
	    JSONObject result = null;

	    if ((result = parseRelational(cursor)) != null)
	    {
	        Token t = cursor.peek();

	        if (t.type == TokenType.EQUAL || t.type == TokenType.NOT_EQUAL)
	        {
	            cursor.advance();

	            JSONObject n = null;

	            if ((n = parseEquality(cursor)) != null) {
	                result = makeBinaryNode((t.type == TokenType.EQUAL ? "opEqual" : "opNotEqual"),
	                               "left",result,"right",n);
	            }
	        }
	    } else {
	    	eprUtils.log("Parse error: unexpexted token");
	    }

	    return result;
	}

	
	/**
	 * AND is the single '&'; the lexer turns "&&" into LAND, which parseLogicalAnd handles further
	 * up.
	 */
	private JSONObject parseBitwiseAnd (TokenStream cursor)
	{
	    JSONObject result = null;

	    if ((result = parseEquality(cursor)) != null)
	    {
	        Token t = cursor.peek();

	        if (t.type == TokenType.AND)
	        {
	            cursor.advance();

	            JSONObject n = null;

	            if ((n = parseBitwiseAnd(cursor)) != null) {
	                result = makeBinaryNode("opAnd","left",result,"right",n);
	            }
	        }
	    } else {
	    	eprUtils.log("Parse error: unexpexted token");
	    }

	    return result;
	}


	/**
	 * Chains of ^ nest to the right: a ^ b ^ c gives opXor(a, opXor(b, c)).
	 */
	private JSONObject parseBitwiseXor (TokenStream cursor)
	{
	    JSONObject result = null;

	    if ((result = parseBitwiseAnd(cursor)) != null)
	    {
	        Token t = cursor.peek();

	        if (t.type == TokenType.XOR)
	        {
	            cursor.advance();

	            JSONObject n = null;

	            if ((n = parseBitwiseXor(cursor)) != null) {
	                result = makeBinaryNode("opXor","left",result,"right",n);
	            }
	        }
	    } else {
	    	eprUtils.log("Parse error: unexpexted token");
	    }

	    return result;
	}

	
	/**
	 * Sits between xor and logical and, so a | b && c gives opLand(opOr(a, b), c).
	 */
	private JSONObject parseBitwiseOr (TokenStream cursor)
	{
	    JSONObject result = null;

	    if ((result = parseBitwiseXor(cursor)) != null)
	    {
	        Token t = cursor.peek();

	        if (t.type == TokenType.OR)
	        {
	            cursor.advance();

	            JSONObject n = null;

	            if ((n = parseBitwiseOr(cursor)) != null) {
	                result = makeBinaryNode("opOr","left",result,"right",n);
	            }
	        }
	    } else {
	    	eprUtils.log("Parse error: unexpexted token");
	    }

	    return result;
	}


	/**
	 * && binds tighter than ||, so a || b && c gives opLor(a, opLand(b, c)).
	 */
	private JSONObject parseLogicalAnd (TokenStream cursor)
	{
	    JSONObject result = null;

	    if ((result = parseBitwiseOr(cursor)) != null)
	    {
	        Token t = cursor.peek();

	        if (t.type == TokenType.LAND)
	        {
	            cursor.advance();

	            JSONObject n = null;

	            if ((n = parseLogicalAnd(cursor)) != null) {
	                result = makeBinaryNode("opLand","left",result,"right",n);
	            }
	        }
	    } else {
	    	eprUtils.log("Parse error: unexpexted token");
	    }

	    return result;
	}

	
	/**
	 * The loosest binary level; its left operand is a whole logical-and expression.
	 */
	private JSONObject parseLogicalOr (TokenStream cursor)
	{
	    JSONObject result = null;

	    if ((result = parseLogicalAnd(cursor)) != null)
	    {
	        Token t = cursor.peek();

	        if (t.type == TokenType.LOR)
	        {
	            cursor.advance();

	            JSONObject n = null;

	            if ((n = parseLogicalOr(cursor)) != null) {
	                result = makeBinaryNode("opLor","left",result,"right",n);
	            }
	        }
	    } else {
	    	eprUtils.log("Parse error: unexpexted token");
	    }

	    return result;
	}

	
	/**
	 * Parses cond ? a : b into opCond with condition, truePart and falsePart. The true part
	 * restarts at parseAssignment while the false part recurses here, so a ? b : c ? d : e nests
	 * as opCond(a, b, opCond(c, d, e)).
	 */
	private JSONObject parseConditional (TokenStream cursor)
	{
	    JSONObject result = null;

	    if ((result = parseLogicalOr(cursor)) != null)
	    {
	        Token t = cursor.peek();

	        if (t.type == TokenType.QUESTION)
	        {
	            cursor.advance();

	            JSONObject n1 = null,n2 = null;

	            if ((n1 = parseAssignment(cursor)) != null) {
	                if ((t = cursor.peek()).type == TokenType.SEMICOL) {
	                    cursor.advance();

	                    if ((n2 = parseConditional(cursor)) != null)
	                    {
	                        JSONObject node = new JSONObject();

	                        node.put("operator","opCond");
	                        node.put("condition",result);
	                        node.put("truePart",n1);
	                        node.put("falsePart",n2);

	                        result = node;
	                    }
	                }
	            }
	        }
	    } else {
	    	eprUtils.log("Parse error: unexpexted token");
	    }

	    return result;
	}

	
	/**
	 * Entry point for every expression and for parentheses, indexes and argument lists. It parses
	 * a unary to see whether '=' follows; if so it builds a right-nested opAssign, so a = b = c
	 * gives opAssign(a, opAssign(b, c)). Otherwise it rewinds and parses the whole expression
	 * again as a conditional.
	 */
	private JSONObject parseAssignment (TokenStream cursor)
	{
	    JSONObject result = null;

	    Token t,oldt;

	    // Remembered so that the fallback can start over from the expression's first token.
	    oldt = cursor.peek();

	    if ((result = parseUnary(cursor)) != null)
	    {
	        t = cursor.peek();

	        if (t.type == TokenType.ASSIGN)
	        {
	            cursor.advance();

	            JSONObject n = null;

	            if ((n = parseAssignment(cursor)) != null) {
	                result = makeBinaryNode("opAssign","left",result,"right",n);
	            } else {
	            	eprUtils.log("Parse error: Bad assignment expression");
	            }
	        }
	        else
	        {
	            cursor.rewind(oldt);
	            result = parseConditional(cursor);
	        }
	    }

	    return result;
	}

  /**
    * Parse takes a template expression and parses it and retuns it as a node in the internal representation.  
    * 
    * @param in Expression string to be parsed
    * @return A node in the internal represenation that is the root of the resulting expression tree 
    */
    public final JSONObject parse (String in)
    {
        // res accumulates the whole template from left to right as opConcat nodes, and result
        // holds the tree of the most recent expression. An empty template produces no tokens, so
        // null is returned.
        JSONObject result 	= null;
        JSONObject res 		= null;
    	
        // ihash is set after a '#' in text until the next character decides whether an expression
        // starts; oparen is set between "#{" and its '}'. At most one of them is true at a time.
        boolean ihash 		= false;
        boolean oparen		= false;
        
        // First pass: all tokens of the template, both text and expressions, go into this one
        // stream.
        TokenStream cursor = new TokenStream();
        
        /* Lexical analysis starts here */
        
        int len = in.length();

        eprUtils.debug (5, "lex: " + in);
        
        for (int i = 0; i < len; )
        {
            Character c = in.charAt(i);

        	// Inside an expression each character is matched on its own; two-character operators
        	// look one character ahead and take both when they match, testing "<=" before "<<"
        	// before "<".
        	if (oparen)
            {
        		switch (c)
        		{
        			case '{':
        			{
        				// A '{' inside an expression is skipped, so outside a quoted literal the
        				// first '}' closes the expression.
        				eprUtils.log ("Syntax error: '{' within expression. Ignored.");
        				i++;
        				break;
        			}
        			
                    case '}':
                    {
                		cursor.add(new Token(TokenType.EXPREND));
                    	i++;
                    	oparen = false;
                    	break;
                    }
        			
                    case '!':
                    {
                		// The i+1 < len checks keep the lookahead inside the string; a '!' at the
                		// very end becomes LNOT.
                		if (i+1 < len && in.charAt(i+1) == '=') {
                			cursor.add(new Token(TokenType.NOT_EQUAL));
                			i = i+2;
                		}
                		else {
                			cursor.add(new Token(TokenType.LNOT));
                			i++;
                		}
                		break;
                    }        			
        			
                    case '\"': { 
                        // The literal starts after the opening quote; adding its length plus 2
                        // moves past both quotes, so "ab" with its quotes advances i by 4.
                        String str = readStringLiteral (in, i+1);
                        i = i+str.length()+2; cursor.add(new Token(TokenType.STRING_LIT, str)); break; 
                    }

                    case '%': { cursor.add(new Token(TokenType.MODULO)); i++; break; }
                    
                    case '&': {
                    	 if (i+1 < len && in.charAt(i+1) == '&') {
                 			cursor.add(new Token(TokenType.LAND));
                 			i = i+2;
                 		 }
                 		 else {
                 			cursor.add(new Token(TokenType.AND));
                 			i++;
                 		 }
                    	 break; 
                    }
                    
                    case '(': { cursor.add(new Token(TokenType.LPAREN)); i++; break; }
                    
                    case ')': { cursor.add(new Token(TokenType.RPAREN)); i++; break; }
                    
                    case '*': { cursor.add(new Token(TokenType.MULT)); i++; break; }
                    
                    case '+': { cursor.add(new Token(TokenType.PLUS)); i++; break; }
                    
                    case ',': { cursor.add(new Token(TokenType.COMMA));	i++; break; }
                    
                    case '-': { cursor.add(new Token(TokenType.MINUS)); i++; break; }
                    
                    case '.': { cursor.add(new Token(TokenType.DOT)); i++; break; }
                    
                    case '/': { cursor.add(new Token(TokenType.DIV)); i++; break; }
                    
                    case ':': { cursor.add(new Token(TokenType.SEMICOL)); i++; break; }
                    
                    case '^': { cursor.add(new Token(TokenType.XOR)); i++; break; }

                    case '<': { 
                   		if (i+1 < len && in.charAt(i+1) == '=') {
                   			cursor.add(new Token(TokenType.LESS_EQUAL));
                   			i = i+2;
                   		}
                   		else if (i+1 < len && in.charAt(i+1) == '<') {
                   			cursor.add(new Token(TokenType.SHIFT_LEFT));
                   			i = i+2;
                   		}
                   		else {
                   			cursor.add(new Token(TokenType.LESS));
                   			i++;
                   		}
                   		break; 
                    }
                    
                    case '=': { 
                		 if (i+1 < len && in.charAt(i+1) == '=') {
                 			cursor.add(new Token(TokenType.EQUAL));
                 			i = i+2;
                 		 }
                 		 else {
                 			cursor.add(new Token(TokenType.ASSIGN));
                 			i++;
                 		 }
                		 break;
                    }

                    case '>': { 
                 		 if (i+1 < len && in.charAt(i+1) == '=') {
                 			cursor.add(new Token(TokenType.GREATER_EQUAL));
                 			i = i+2;
                 		 }
                 		 else if (i+1 < len && in.charAt(i+1) == '>') {
                 			cursor.add(new Token(TokenType.SHIFT_RIGHT));
                 			i = i+2;
                 		 }
                 		 else {
                 			cursor.add(new Token(TokenType.GREATER));
                 			i++;
                 		 }
                		 break;
                    }
                    
                    case '?': { cursor.add(new Token(TokenType.QUESTION)); i++; break; }
                	
                    case '|': {
                		 if (i+1 < len && in.charAt(i+1) == '|') {
                 			cursor.add(new Token(TokenType.LOR));
                 			i = i+2;
                 		 }
                 		 else {
                 			cursor.add(new Token(TokenType.OR));
                 			i++;
                 		 }
                		 break;
                    } 
                    
                    case '[': { cursor.add(new Token(TokenType.LSQUARE)); i++; break; }
                    
                    case ']': { cursor.add(new Token(TokenType.RSQUARE)); i++; break; }
                    
                    case '~': { cursor.add(new Token(TokenType.NOT)); i++; break; }
                    
        			default: {
        				
        				// Whitespace only separates tokens and produces none.
        				if (Character.isWhitespace(c)) {
        					i++; 
        					break;
        				}
        				
        				// Names and numbers are read by one scan and then isNumber decides: "42"
        				// becomes INT_LIT 42 and "name" becomes a SYMBOL.
        				String str = readIdentifier (in, i);
        				i = i+str.length();

        				if (isNumber(str)) {
    						cursor.add(new Token(TokenType.INT_LIT, Integer.decode(str)));
    					}
        				else if (str.length() > 0) {
        					cursor.add(new Token(TokenType.SYMBOL, str));
        					break;
        				}
        				else {
        					// An empty read means the character, such as ';' or '#', starts no
        					// token.
        					eprUtils.log ("Syntax error: Bad character within expression. Ignored.");
        					// skip the unrecognised character
        					i++;
        				}

        				break;
        			}
        		}
            }
            else if (ihash)
            {
                // Only "#{" opens an expression, and the '{' itself is consumed here.
                if (c == '{')
                {
                	cursor.add(new Token(TokenType.EXPRSTART));
                    oparen = true;                   	
                    i++;
                }
                else
                {
                    // Steps back to the '#' so that readText keeps it as text: the template "#b"
                    // yields the single text token "#b".
                    --i;

                    String str = readText (in, i);
                    i = i+str.length();
                    cursor.add(new Token(TokenType.STRING_LIT, str));                  
                }

                ihash = false;
            }
            else if (c == '#') {
        		ihash = true; ++i;
            }
            else
            {
        		// readText stops before the next "#{", so that '#' is handled by the branches
        		// above on the next turn.
        		String str = readText (in, i);
        		i = i+str.length();
                cursor.add(new Token(TokenType.STRING_LIT, str));                
            }
        }
        // A '#' that ends the template opens nothing and is kept as text.
        if (ihash)
            cursor.add(new Token(TokenType.STRING_LIT, "#"));
        
        // An unclosed expression gets an EXPREND, so the second pass still parses what was
        // collected.
        if (oparen) {
            
        	eprUtils.log ("Syntax error: Expression context not terminated...Forcing termination");
        	cursor.add(new Token(TokenType.EXPREND));
        }

        /* syntax analysis and AST building starts here */
        
    	TokenStream exprtokenStream = new TokenStream();
        // Second pass: tokens outside an expression must be text, while those between EXPRSTART
        // and EXPREND are copied into exprtokenStream with leaf nodes attached and parsed when
        // EXPREND is reached.
        boolean inexpr       		= false;
 
    	Token t1 = cursor.peek();

    	while (t1 != null) {
        	
			if (!inexpr) {
	    		// The EXPRSTART token itself is not copied, and each expression gets a fresh
	    		// stream.
	    		if (t1.type == TokenType.EXPRSTART) {
	    			inexpr = true;
	    			exprtokenStream = new TokenStream();
	    		}
	    		else if (t1.type == TokenType.EXPREND) {	    
		            // Stops the walk; the template built so far is still returned.
		            eprUtils.log ("Expression syntax error: Expression termination error");
		            break;
	    		}
	    		else if (t1.type == TokenType.STRING_LIT) {
	                JSONObject node = new JSONObject();
	                
					node.put("operator","opStringLit");
	                node.put("stringlit",t1.text);

	                // Text pieces join to the left of what came before, so the earliest piece ends
	                // up deepest in the opConcat tree.
	                if (res != null) {
	                	JSONObject nr = new JSONObject();
	                	
						nr.put("operator","opConcat");
	                	nr.put("object1",res);
	                	nr.put("object2",node);

	                	res = nr;
	                }
	                else {
	                	res = node;
	                }	    			
	    		}    		
	    		else {
	    			eprUtils.log ("Expression syntax error: Unexpected token in non-expr context");
		            break;
	    		}
			}
			else {
	    		if (t1.type == TokenType.EXPRSTART) {
	    			eprUtils.log ("Expression syntax error: nested Expressions not allowed");
		            break;
	    		}
	    		else if (t1.type == TokenType.EXPREND) {
	    			
	    			// EXPREND becomes the stream's last token; the parse methods stop at it
	    			// because no rule accepts it.
	    			exprtokenStream.add(t1); 			
	    			
	    			// A new stream starts at position 0, so parsing begins at the expression's
	    			// first token; a failed parse yields null.
	    			result = parseAssignment (exprtokenStream);
	    			
	    			// For example, "Hi #{name}!" becomes opConcat(opConcat(opStringLit "Hi ",
	    			// opVariable name), opStringLit "!").
	    			if (res != null) {
	    				res = makeBinaryNode("opConcat","object1",res,"object2",result);
	                }
	                else {
	                	res = result;
	                }
	    			
		    		exprtokenStream = null;
		    		inexpr 			= false;
	    		}
	    		else if (t1.type == TokenType.SYMBOL) {

	    			JSONObject node = new JSONObject();
	    			
	    			// readIdentifier accepts '$', so "$" and "$$" arrive as symbols and get their
	    			// own operators; any other name, including "$x", is a variable.
	    			if (t1.text.equals("$")) {
	    				node.put("operator","opSelf");
	    			}
	    			else if (t1.text.equals("$$")) {
	    				node.put("operator","opOwnLabel");
	    			}
	    			else {
		    			node.put("operator","opVariable");
		    			node.put("variable",t1.text);
	    			}

	    			// The node is kept on the token, and parsePostfix returns it when it meets
	    			// this token as a primary.
	    			t1.node = node;
	    			
	    			exprtokenStream.add(t1);
	    		}
	    		else if (t1.type == TokenType.INT_LIT) {

	    			JSONObject node = new JSONObject();	    			
	    			node.put("operator","opIntLit");
	    			node.put("intlit",t1.intValue);
	    			
	    			t1.node = node;
	    			
	    			exprtokenStream.add(t1);
	    		}
	    		else if (t1.type == TokenType.STRING_LIT) {

	    			JSONObject node = new JSONObject();	    			
	    			node.put("operator","opStringLit");
	    			node.put("stringlit",t1.text);
	    			
	    			t1.node = node;
	    			
	    			exprtokenStream.add(t1);	    			
	    		} else {
	    			// Operators and brackets are copied as they are; their meaning comes from the
	    			// parse methods.
	    			exprtokenStream.add(t1);
	    		}
			}
	    	
	    	// advance returns null after the last token, which ends the walk.
	    	t1 = cursor.advance();
    	}
        
        if (res != null) {
            // toString(2) prints the tree indented by two spaces per level for debugging.
            eprUtils.debug (5,res.toString (2));
        }
        
        return res;
		
    }
	
}
