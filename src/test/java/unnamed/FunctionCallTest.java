package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The built-in @functions, called from expressions as bindings call them. */
class FunctionCallTest {
    final ExpressionEvaluator evaluator = new ExpressionEvaluator(new JSONObject());
    final JSONObject data = new JSONObject().put("raw", "\u0012\u0034\u00c0\u00a8\u0001\u0002").put("d", 2.5);

    Object eval(String template) {
        return evaluator.evaluateStringExpr(template, data, null);
    }

    @Test
    void bytePacking() {
        assertEquals("\u0012\u0034", eval("#{@pack16(0x1234)}"));
        assertEquals("\u0034\u0012", eval("#{@pack16LE(0x1234)}"));
        assertEquals(0x1234, eval("#{@val16(raw, 0)}"));
        assertEquals(0x3412, eval("#{@valLE(raw, 0, 2)}"));
        assertEquals("AB", eval("#{@hex(\"4142\")}"));
        assertEquals("BA", eval("#{@rhex(\"4142\")}"));
    }

    @Test
    void strings() {
        assertEquals("WOR", eval("#{@substr(\"HELLOWORLD\", 5, 3)}"));
        assertEquals("WORLD", eval("#{@substr(\"HELLOWORLD\", 5)}"));
        assertEquals("454c", eval("#{@hexstr(\"HELLO\", 1, 2)}"));
        assertEquals(5, eval("#{@strlen(\"ABCDE\")}"));
        assertEquals("c", eval("#{@token(\"a-b-c\", \"-\", 2)}"));
        assertNull(eval("#{@token(\"a-b-c\", \"-\", 3)}"));
        assertEquals(true, eval("#{@strcmp(\"on\", \"on\")}"));
        assertEquals("AAA", eval("#{@strfill(65, 3)}"));
    }

    @Test
    void conversions() {
        assertEquals("192.168.1.2", eval("#{@ipstr(raw, 2)}"));
        assertEquals(1, eval("#{@bool2int(3 > 2)}"));
        assertEquals(25, eval("#{@double2long(d, 10)}"));
    }

    @Test
    void arithmeticAndLogic() {
        assertEquals(5, eval("#{@add(2, 3)}"));
        assertEquals(2, eval("#{@minus(5, 3)}"));
        assertEquals(5.0, eval("#{@mult(d, 2)}"));
        assertEquals(3, eval("#{@div(7, 2)}"));
        assertEquals(true, eval("#{@greater(3, 2)}"));
        assertEquals(8, eval("#{@bw_and(12, 10)}"));
        assertEquals(16, eval("#{@shiftLeft(1, 4)}"));
        assertEquals(false, eval("#{@and(d > 1, @not(d > 1))}"));
        assertNull(eval("#{@div(7, 0)}"));
    }

    @Test
    void colour() {
        assertArrayEquals(new int[] {0, 255, 0}, (int[]) eval("#{@hsb2rgb(120, 1, 1)}"));
        assertEquals(329.88f, (Float) eval("#{@rgb2hsb_hue(255, 0, 128)}"), 0.01f);
    }

    @Test
    void xmlToJson() {
        JSONObject json = (JSONObject) eval("#{@XMLtoJSONObject(\"<a><b>x</b></a>\")}");
        assertEquals("x", json.getJSONObject("a").getString("b"));
    }

    @Test
    void unknownFunctionGivesNull() {
        assertNull(eval("#{@noSuchFunction(1)}"));
    }
}
