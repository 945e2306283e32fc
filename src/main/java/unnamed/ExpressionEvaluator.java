/*
 * Evaluates expression strings against JSON data: evaluateStringExpr parses the text with the
 * shared TemplateParser into a tree of JSON nodes, each tagged with an "operator", and
 * evaluateNode walks that tree recursively, dispatching on the operator. Variables resolve first
 * against the current object and then against this evaluator's own variables, which putVariables
 * and assignments fill and which persist across calls on the same instance. Function calls either
 * go to FunctionCall, for names starting with @, or look up a translation table in the bindings,
 * whose string entries are evaluated again as expressions. Failures are logged or printed and
 * yield null rather than propagating to the caller.
 */
package unnamed;

import com.melrarix.eprServer.eprUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is the expression evaluator.
 * Given a string that represents the expression this will evaluate the expression
 *
 */
public final class ExpressionEvaluator {
	/**
	 * One parser is shared by every evaluator instance and every evaluateStringExpr call.
	 */
	private static TemplateParser parser = new TemplateParser();
	// Variables set by assignments and by putVariables
	private JSONObject variables;
	/**
	 * Maps function names to translation tables for non-@ function calls; may be null, which
	 * evaluateFunction checks before use.
	 */
	private JSONObject bindings;

	// Constructor
	public ExpressionEvaluator(JSONObject bindings) {
		// initialize the variables
		variables = new JSONObject();
		this.bindings = bindings;
	}
	/**
	 * Convenience function for logging errors
	 * @param message error message
	 */
	private static void logError(String message)
	{
		// Errors are only logged; callers see them as a null result from the evaluation.
		eprUtils.log("Expression evaluation error: "+message);
	}
	/**
	 * Convenience function to get name of a variable
	 * assumes root is the expression tree node
	 * @param root of expression tree
	 */
	private static String getVariableName(JSONObject root)
	{
		String name = null;
		// Nodes without an operator, or with any operator other than opVariable, yield null, which
		// callers read as "not a plain identifier".
		if (root.has("operator")) {
			String operator = root.getString("operator");
			if (operator.equals("opVariable"))
				name = root.getString("variable");
		}
		return name;
	}
	/**
	 * Copies the entries whose names start with $ into the variables
	 * @param newVars with names starting with $
	 */
	public final void putVariables(JSONObject newVars)
	{
		// A null argument is ignored and leaves the variables unchanged.
		if (newVars != null) {
			String variableNames[] = eprUtils.getNames(newVars);
			for (int i = 0; i < variableNames.length; i++) {
				// Only $-prefixed names are copied; an existing variable with the same name is
				// overwritten.
				if (variableNames[i].startsWith("$"))
					variables.put(variableNames[i], newVars.get(variableNames[i]));
			}
		}
	}

	/***********************************************************************
	 * Evaluate Function call
	 ***********************************************************************/
	private Object evaluateFunction(JSONObject root, JSONObject currentObject, String currentObjectKey)
	{
		eprUtils
		.debug(4, "TRACE: evaluateParseTree Function " + root.toString(2));
		Object retVal = null;
		// This lookup sits outside the try below, so a missing name throws up to evaluateNode's
		// catch, which returns null.
		JSONObject name = root.getJSONObject("name");
		// Params are optional; a call with no arguments has no params node and gets numParams 0.
		JSONObject params = root.optJSONObject("params");
		try {
			String functionName = getVariableName(name);
			if (functionName != null) {
				// Count the parameters
				int numParams = 0;
				JSONObject paramLoop;
				for (paramLoop=params;
				paramLoop!=null && paramLoop.has("operator") && paramLoop.getString("operator").equals("opList");
				paramLoop=paramLoop.getJSONObject("list")) {
					numParams++;
				}
				if (paramLoop!=null)
					numParams++;
				// Now populate this array
				Object[] paramsArray = new Object[numParams+1];
				int paramIndex = 0;
				for (paramLoop=params;
				paramLoop!=null && paramLoop.has("operator") && paramLoop.getString("operator").equals("opList");
				paramLoop=paramLoop.getJSONObject("list")) {
					// Each opList node contributes the argument stored under "object", evaluated
					// in the same context as the call.
					JSONObject param = paramLoop.getJSONObject("object");
					if (param != null)
						paramsArray[paramIndex++] = evaluateNode(param, currentObject, currentObjectKey);
					else
						logError("Bad parameter in funtion call");
				}
				// After the loop, paramLoop is the tail node, which is itself the last argument.
				if (paramLoop != null) {
					paramsArray[paramIndex++] = evaluateNode(paramLoop, currentObject, currentObjectKey);
				}
				// OK, package this into a function Call
				if (functionName.startsWith("@")) {
					// Names starting with @ go to FunctionCall with all evaluated arguments,
					// including the trailing null slot.
					FunctionCall functionCall = new FunctionCall(functionName, paramsArray);
					retVal = functionCall.evaluate();
				}
				else if (bindings != null) {
					// Check if we need a translation table
					JSONObject translationTable = bindings.optJSONObject(functionName);
					if (translationTable != null) {
						// If there is only one paramter and the params have keys, use it as index
						// into Translation table
						if (paramIndex == 1 && paramsArray[0] != null && paramsArray[0] instanceof String) {
							Object o = translationTable.opt((String) paramsArray[0]);
							if (o != null  && o instanceof String) {
								// OK, maybe this is an expression
								retVal = evaluateStringExpr((String) o, currentObject, currentObjectKey);
							}
							else {
								// See if there is a default provided
								o = translationTable.opt("default");
								if (o != null  && o instanceof String) {
									// OK, maybe this is an expression
									retVal = evaluateStringExpr((String) o, currentObject, currentObjectKey);
								}
								else
									retVal = paramsArray[0];
							}
						}
						else if (paramIndex == 0) {
							// paramIndex counts the evaluated arguments, so a single non-String
							// argument reaches the last else instead.
							logError("Too few paramters to Translation table "+functionName);
						}
						else if (paramIndex > 1) {
							logError("Too many paramters to Translation table "+functionName);
						}
						else {
							logError("Bad paramter to Translation table "+functionName);
						}
					}
					else {
						logError("Can not find translation table "+functionName);
					}
				}
				else {
					logError("Can not find bindings");
				}
			}
			else
				logError("Function name needs to be an identifier");
		} catch (Exception e) {
			// Any exception in argument evaluation or lookup is logged with a stack trace and the
			// result stays null.
			logError("Bad function evaluation "+e.toString());
			e.printStackTrace();
		}
		return retVal;
	}
	/***********************************************************************
	 * handle assignment
	 ***********************************************************************/
	private Object evaluateAssign(JSONObject root, JSONObject currentObject, String currentObjectKey)
	{
		eprUtils
		.debug(4, "TRACE: evaluateParseTree OpAssign " + root.toString(2));
		// The assigned value is also returned, so an assignment can be used inside a larger
		// expression.
		Object retVal = null;
		String variableName;
		try {
			JSONObject left = root.getJSONObject("left");
			JSONObject right = root.getJSONObject("right");
			// Only an opVariable node gives a name; the value is stored in this instance's
			// variables and stays visible to later evaluations.
			variableName = getVariableName(left);
			retVal = evaluateNode(right, currentObject, currentObjectKey);
			variables.put(variableName, retVal);
		} catch (Exception e) {
			logError("bad expression for assignment "+e.toString());
		}
		return retVal;
	}
	/***********************************************************************
	 * Method to evaluate a parse tree for an expression
	 * @root, root of the parse tree
	 * @currentObject, current subtree of data to be used for resolving variables
	 * @currentObjectKey, string used for variables without prefix
	 * @return an object, for example Boolean, String, Integer or Double
	 ***********************************************************************/
	private Object evaluateNode(JSONObject root, JSONObject currentObject, String currentObjectKey) {
		// A null root, an unknown operator or any exception in the branches below all yield null.
		Object retVal = null;
		if (root != null) {
			try {
				String operator = root.getString("operator");
				if (operator.equals("opSelf")) {
					// opSelf returns the object currently used for variable lookup, which opDot
					// can replace with a sub-object.
					retVal = currentObject;
				}
				else if (operator.equals("opOwnLabel")) {
					retVal = currentObjectKey;
				}
				else if (operator.equals("opVariable")) {
					// The current object shadows stored variables: with current {"$x":1} and
					// variables {"$x":2}, $x yields 1. A null currentObject throws here and is
					// caught below, giving null.
					String variableName = root.getString("variable");
					retVal = currentObject.opt(variableName);
					if (retVal == null)
						retVal = variables.opt(variableName);
					if (retVal != null)
						eprUtils.debug(4, "TRACE: evaluateParseTree OpVariable " + retVal.toString());
				}
				else if (operator.equals("opStringLit")) {
					// Literals are returned exactly as stored in the parse tree.
					retVal = root.get("stringlit");
					eprUtils
					.debug(4, "TRACE: evaluateParseTree OpStringLit " + retVal.toString());
				}
				else if (operator.equals("opIntLit")) {
					retVal = root.get("intlit");
					eprUtils.debug(4, "TRACE: evaluateParseTree OpIntLit "
							+ retVal.toString());
				}
				else if (operator.equals("opAssign")) {
					retVal = evaluateAssign(root, currentObject, currentObjectKey);
				}
				else if (operator.equals("opCond")) {
					eprUtils.debug(4, "TRACE: evaluateParseTree OpCond " + root.toString(2));
					// Evaluate the condition part
					JSONObject condition = root.getJSONObject("condition");
					if (condition != null) {
						// The condition must evaluate to a Boolean, and only the chosen branch is
						// evaluated, so assignments in the other branch do not run.
						Object cond = evaluateNode(condition, currentObject, currentObjectKey);
						if (cond != null) {
							if (cond instanceof Boolean) {
								if ((Boolean) cond)
									retVal = evaluateNode(root.getJSONObject("truePart"), currentObject, currentObjectKey);
								else
									retVal = evaluateNode(root.getJSONObject("falsePart"), currentObject, currentObjectKey);
							}
							else
								logError("condition part for conditional expression needs to be boolean");
						}
						else
							logError("Failed to evaluate condition part of conditional expression");
					}
					else
						logError("No condition part for conditional expression");
				}
				else if (operator.equals("opLor") || operator.equals("opLand")) {
					eprUtils.debug(4, "TRACE: evaluateParseTree LogicalOp " + root.toString(2));
					// Look at left and right
					JSONObject left = root.getJSONObject("left");
					JSONObject right = root.getJSONObject("right");
					// Both operands are evaluated before combining, so there is no short-circuit:
					// an assignment in the right operand runs even when the left already decides
					// the result.
					Object leftOp = null;
					if (left != null)
						leftOp = evaluateNode(left, currentObject, currentObjectKey);
					Object rightOp = null;
					if (right != null)
						 rightOp = evaluateNode(right, currentObject, currentObjectKey);
					if (leftOp != null && leftOp instanceof Boolean &&
							rightOp != null && rightOp instanceof Boolean) {
						Boolean leftBool = (Boolean) leftOp;
						Boolean rightBool = (Boolean) rightOp;
						if (operator.equals("opLor"))
							retVal = leftBool || rightBool;
						else
							retVal = leftBool && rightBool;
					}
					else
						logError("Variables of logical expression need to be boolean");
				}
				else if (operator.equals("opOr") 
						|| operator.equals("opAnd") 
						|| operator.equals("opXor")
						|| operator.equals("opPlus") 
						|| operator.equals("opMinus")
						|| operator.equals("opMult") 
						|| operator.equals("opDiv") 
						|| operator.equals("opModulo")
						|| operator.equals("opShiftLeft")
						|| operator.equals("opShiftRight")
						) {
					eprUtils.debug(4, "TRACE: evaluateParseTree BinaryOp " + root.toString(2));
					// Look at left and right
					JSONObject left = root.getJSONObject("left");
					JSONObject right = root.getJSONObject("right");
					Object leftOp = null;
					if (left != null)
						leftOp = evaluateNode(left, currentObject, currentObjectKey);
					Object rightOp = null;
					if (right != null)
						 rightOp = evaluateNode(right, currentObject, currentObjectKey);
					// Both operands must be Numbers; after eprUtils.baseType the branches below
					// expect each to be an Integer or a Double.
					if (leftOp != null && leftOp instanceof Number &&
							rightOp != null && rightOp instanceof Number) {
						leftOp = eprUtils.baseType(leftOp);
						rightOp = eprUtils.baseType(rightOp);
						if (operator.equals("opPlus") 
							|| operator.equals("opMinus") 
							|| operator.equals("opMult") 
							|| operator.equals("opDiv")) {
							// Two Integers use Java int arithmetic: 7/2 gives 3, overflow wraps,
							// and division by zero throws ArithmeticException, which is caught
							// below and gives null. Mixing in a Double switches to double
							// arithmetic, so 7/2.0 gives 3.5 and dividing by zero gives Infinity
							// or NaN.
							if (leftOp instanceof Integer && rightOp instanceof Integer) {
								int leftInt = (((Integer) leftOp).intValue());
								int rightInt = (((Integer) rightOp).intValue());
								if (operator.equals("opPlus"))
									retVal = leftInt+rightInt;
								else if (operator.equals("opMinus"))
									retVal = leftInt-rightInt;
								else if (operator.equals("opMult"))
									retVal = leftInt*rightInt;
								else
									retVal = leftInt/rightInt;
							}
							else {
								double leftDouble;
								if (leftOp instanceof Double)
									leftDouble = (((Double) leftOp).doubleValue());
								else
									leftDouble = (((Integer) leftOp).doubleValue());
								double rightDouble;
								if (rightOp instanceof Double)
									rightDouble = (((Double) rightOp).doubleValue());
								else
									rightDouble = (((Integer) rightOp).doubleValue());
								if (operator.equals("opPlus"))
									retVal = leftDouble+rightDouble;
								else if (operator.equals("opMinus"))
									retVal = leftDouble-rightDouble;
								else if (operator.equals("opMult"))
									retVal = leftDouble*rightDouble;
								else
									retVal = leftDouble/rightDouble;
							}
						}
						else {
							// Bitwise, modulo and shift operators truncate both operands to int
							// first, so 7.9 % 3 becomes 7 % 3 = 1; Java shifts use only the low
							// five bits of the count, so 1 << 33 gives 2.
							int leftInt = (((Number) leftOp).intValue());
							int rightInt = (((Number) rightOp).intValue());
							if (operator.equals("opOr"))
								retVal = leftInt | rightInt;
							else if (operator.equals("opAnd"))
								retVal = leftInt & rightInt;
							else if (operator.equals("opXor"))
								retVal = leftInt ^ rightInt;
							else if (operator.equals("opModulo"))
								retVal = leftInt % rightInt;
							else if (operator.equals("opShiftRight"))
								retVal = leftInt >> rightInt;
							else if (operator.equals("opShiftLeft"))
								retVal = leftInt << rightInt;
							else
								retVal = 0;
						}
					}
					else
						logError("Variables of binary operation expression need to be number");
				}
				else if (operator.equals("opEqual") || operator.equals("opNotEqual") ||
						operator.equals("opLess") || operator.equals("opGreater") ||
						operator.equals("opLessEqual") || operator.equals("opGreaterEqual")) {
					eprUtils.debug(4, "TRACE: evaluateParseTree BinaryCompare " + root.toString(2));
					// Look at left and right
					JSONObject left = root.getJSONObject("left");
					JSONObject right = root.getJSONObject("right");
					Object leftOp = null;
					if (left != null)
						leftOp = evaluateNode(left, currentObject, currentObjectKey);
					Object rightOp = null;
					if (right != null)
						 rightOp = evaluateNode(right, currentObject, currentObjectKey);
					// Only null is checked here; a non-numeric operand such as a String reaches
					// the Integer cast in the double branch, which throws and gives null through
					// the catch below.
					if (leftOp != null && rightOp != null) {
						leftOp = eprUtils.baseType(leftOp);
						rightOp = eprUtils.baseType(rightOp);
						// Two Integers compare as ints; any Double present makes both sides
						// doubles, so 2 == 2.0 is true.
						if (leftOp instanceof Integer && rightOp instanceof Integer) {
							int leftInt = (((Integer) leftOp).intValue());
							int rightInt = (((Integer) rightOp).intValue());
							if (operator.equals("opEqual"))
								retVal = Boolean.valueOf(leftInt == rightInt);
							else if (operator.equals("opNotEqual"))
								retVal = Boolean.valueOf(leftInt != rightInt);
							else if (operator.equals("opLess"))
								retVal = Boolean.valueOf(leftInt < rightInt);
							else if (operator.equals("opLessEqual"))
								retVal = Boolean.valueOf(leftInt <= rightInt);
							else if (operator.equals("opGreater"))
								retVal = Boolean.valueOf(leftInt > rightInt);
							else if (operator.equals("opGreaterEqual"))
								retVal = Boolean.valueOf(leftInt >= rightInt);
							else
								retVal = Boolean.FALSE;
						}
						else {
							double leftDouble;
							if (leftOp instanceof Double)
								leftDouble = (((Double) leftOp).doubleValue());
							else
								leftDouble = (((Integer) leftOp).doubleValue());
							double rightDouble;
							if (rightOp instanceof Double)
								rightDouble = (((Double) rightOp).doubleValue());
							else
								rightDouble = (((Integer) rightOp).doubleValue());
							if (operator.equals("opEqual"))
								retVal = Boolean.valueOf(leftDouble == rightDouble);
							else if (operator.equals("opNotEqual"))
								retVal = Boolean.valueOf(leftDouble != rightDouble);
							else if (operator.equals("opLess"))
								retVal = Boolean.valueOf(leftDouble < rightDouble);
							else if (operator.equals("opLessEqual"))
								retVal = Boolean.valueOf(leftDouble <= rightDouble);
							else if (operator.equals("opGreater"))
								retVal = Boolean.valueOf(leftDouble > rightDouble);
							else if (operator.equals("opGreaterEqual"))
								retVal = Boolean.valueOf(leftDouble >= rightDouble);
							else
								retVal = Boolean.FALSE;
						}
					}
					else
						logError("Variables of binary compare expression need to be int or double");
				}
				else if (operator.equals("opUPlus") || operator.equals("opUMinus") || operator.equals("opNot")) {
					eprUtils.debug(4, "TRACE: evaluateParseTree UnaryOp " + root.toString(2));
					// Look at uexpr
					JSONObject uexpr = root.getJSONObject("uexpr");
					Object uexprOp = null;
					if (uexpr != null)
						uexprOp = evaluateNode(uexpr, currentObject, currentObjectKey);
					if (uexprOp != null && uexprOp instanceof Number) {
						// Unary operators truncate to int first, so -(2.5) gives -2; opNot is a
						// bitwise complement, so ~5 gives -6.
						int uexprInt = (((Number) uexprOp).intValue());
						if (operator.equals("opUPlus"))
							retVal = uexprInt;
						else if (operator.equals("opUMinus"))
							retVal = -1*uexprInt;
						else if (operator.equals("opNot"))
							retVal = ~uexprInt;
						else
							retVal = 0;
					}
					else
						logError("Variables of unary operation expression need to be int or double");
				}
				else if (operator.equals("opLNot")) {
					eprUtils.debug(4, "TRACE: evaluateParseTree LogicalUnaryOp " + root.toString(2));
					// Look at Uexpr
					JSONObject uexpr = root.getJSONObject("uexpr");
					Object o = null;
					if (uexpr != null)
						o = evaluateNode(uexpr, currentObject, currentObjectKey);
					// Logical not accepts only a Boolean; anything else is logged and gives null.
					if (o != null && o instanceof Boolean) {
						boolean b = ((Boolean) o).booleanValue();
						retVal = !b;
					}
					else
						logError("Variables of unary Logical operation expression need to be boolean");
				}
				else if (operator.equals("opIndex")) {
					eprUtils.debug(4, "TRACE: evaluateParseTree Index " + root.toString());
					// Look both left and right
					JSONObject base = root.getJSONObject("base");
					JSONObject index = root.getJSONObject("index");
					Object baseOp = null;
					if (base != null)
						baseOp = evaluateNode(base, currentObject, currentObjectKey);
					if (baseOp != null) {
						// Indexing works on a JSONArray, an Object[] or a String; a String yields
						// a single Character.
						if (baseOp instanceof JSONArray || baseOp instanceof Object[] || baseOp instanceof String) {
							Object indexOp = null;
							if (index != null)
								indexOp = evaluateNode(index, currentObject, currentObjectKey);
							if (indexOp != null && indexOp instanceof Number) {
								// A Double index is truncated by intValue, so 1.9 selects element
								// 1.
								int indexInt = (((Number) indexOp).intValue());
								if (baseOp instanceof Object[]) {
									Object[] baseArr = (Object[]) baseOp;
									if (indexInt < baseArr.length)
										retVal = baseArr[indexInt];
									else
										logError("Index operator for array outof bounds");
								}
								else if (baseOp instanceof JSONArray) {
									JSONArray baseJS = (JSONArray) baseOp;
									if (indexInt < baseJS.length())
										retVal = baseJS.get(indexInt);
									else
										logError("Index operator for JSONArray outof bounds");
								}
								else {
									String baseString = (String) baseOp;
									if (indexInt < baseString.length())
										retVal = Character.valueOf(baseString.charAt(indexInt));
									else
										logError("Index operator for string outof bounds");
								}
							}
							else
								logError("Bad index expression");
						}
						else 
							logError("Index operator on a non-array type");
					}
					else
						logError("Error evaluating base of index expression");
				}
				else if (operator.equals("opDot")) {
					eprUtils.debug(4, "TRACE: evaluateParseTree Dot " + root.toString(2));
					// Look both left and right
					JSONObject base = root.getJSONObject("base");
					JSONObject field = root.getJSONObject("field");
					Object baseOp = null;
					if (base != null)
						baseOp = evaluateNode(base, currentObject, currentObjectKey);
					if (baseOp != null && baseOp instanceof JSONObject) {
						// Field is special
						String fieldName = getVariableName(field);
						// A plain identifier field is read directly with get, which throws for a
						// missing key and so gives null through the catch. Any other field
						// expression is evaluated with the base object as the new current object,
						// so variables inside it resolve against that object.
						if (fieldName != null)
							retVal = ((JSONObject) baseOp).get(fieldName);
						else
							retVal = evaluateNode(field, (JSONObject) baseOp, currentObjectKey);
					}
					else
						logError("Base of dot expression is not a JSON object");
				}
				else if (operator.equals("opFunction")) {
					retVal = evaluateFunction(root, currentObject, currentObjectKey);
				}
				else if (operator.equals("opConcat")) {
					// Look both objects
					JSONObject object1 = root.optJSONObject("object1");
					JSONObject object2 = root.optJSONObject("object2");
					// A missing operand node evaluates to null, and null results become empty
					// strings, so "ab" concatenated with null gives "ab" and 1 concatenated with 2
					// gives "12".
					Object o1 = evaluateNode(object1, currentObject, currentObjectKey);
					Object o2 = evaluateNode(object2, currentObject, currentObjectKey);
					eprUtils.debug(4, "TRACE: evaluateParseTree OpPlus");
					String o3 = o1 == null ? "" : o1.toString();
					String o4 = o2 == null ? "" : o2.toString();
					retVal = o3+o4;
				}
			} catch (Exception e) {
			    // Exceptions from any branch are printed here and the method returns null instead
			    // of rethrowing.
			    e.printStackTrace();
			}
		}//end if(may have an expression node).
		return retVal;
	}

	/**
	 * Evaluates the expression and returns it's evaluated value.
	 * @param expr -- the expression string to evaluate
	 * 
	 * @return the evaluated value
	 */
	final Object evaluateStringExpr(String expr, JSONObject currentObject, String currentObjectKey) {
		eprUtils
		.debug(5, "EvaluateStringExpr template: " + expr);
		// Each call parses the text again; the parse tree is not cached between calls.
		JSONObject root = parser.parse(expr);
		Object retVal = evaluateNode(root, currentObject, currentObjectKey);

		if (retVal != null)
			eprUtils.debug(5, "EvaluateStringExpr result: " + retVal);
		return retVal;
	}
}// end class ExpressionEvaluator
