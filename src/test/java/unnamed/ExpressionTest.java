/*
 * Checks the tree TemplateParser builds for a template and the values ExpressionEvaluator gives
 * for templates run against one fixed data object. The cases cover how operators group, how int
 * and double mix, and what a malformed template yields.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The expression language that bindings are written in: TemplateParser and ExpressionEvaluator. */
class ExpressionTest {
    final JSONObject bindings = new JSONObject().put("levelName", new JSONObject().put("0", "off").put("default", "dim"));
    final ExpressionEvaluator evaluator = new ExpressionEvaluator(bindings);
    /**
     * x is the int 7 and d the double 7.0, so the same sum shows when a result stays an integer.
     */
    final JSONObject data = new JSONObject().put("name", "Ann").put("x", 7).put("d", 7.0).put("state", "0")
            .put("list", new JSONArray().put(10).put(20)).put("dev", new JSONObject().put("name", "lamp"));

    Object eval(String template) {
        return evaluator.evaluateStringExpr(template, data, null);
    }

    @Test
    void parsesTextAndExpressions() {
        // Text and expressions are joined from left to right, so the tree is (("Hi " + name) +
        // "!").
        JSONObject tree = new TemplateParser().parse("Hi #{name}!");
        assertEquals("opConcat", tree.getString("operator"));
        assertEquals("!", tree.getJSONObject("object2").getString("stringlit"));
        JSONObject left = tree.getJSONObject("object1");
        assertEquals("Hi ", left.getJSONObject("object1").getString("stringlit"));
        assertEquals("name", left.getJSONObject("object2").getString("variable"));
        assertEquals("Hi Ann!", eval("Hi #{name}!"));
    }

    @Test
    void arithmetic() {
        // 7 / 2 stays an int, 3, while 7.0 / 2 gives 3.5.
        assertEquals(3, eval("#{x / 2}"));
        assertEquals(3.5, eval("#{d / 2}"));
        // Precedence gives (7 % 4) + (2 * 3) = 3 + 6 = 9.
        assertEquals(9, eval("#{x % 4 + 2 * 3}"));
        assertEquals(-5, eval("#{-(x - 2)}"));
    }

    @Test
    void chainsNestToTheLeft() {
        // Grouped to the right, these would give 10 - (3 - 2) = 9, 64 / (4 / (2 / 2)) = 16 and 1
        // << (2 << 3) = 65536.
        assertEquals(5, eval("#{10 - 3 - 2}"));
        assertEquals(4, eval("#{64 / 4 / 2 / 2}"));
        assertEquals(32, eval("#{1 << 2 << 3}"));
    }

    @Test
    void comparisonsConditionalAndLogic() {
        assertEquals(true, eval("#{x >= 7}"));
        assertEquals(true, eval("#{d == 7}"));
        assertEquals("small", eval("#{x > 9 ? \"big\" : \"small\"}"));
        assertEquals(true, eval("#{x > 1 && x < 5 || x == 7}"));
        assertEquals(false, eval("#{!(x == 7) && x == 7}"));
    }

    @Test
    void assignmentIndexAndDot() {
        // An assignment yields the value assigned, and the evaluator keeps $y for later calls in
        // the same test.
        assertEquals(14, eval("#{$y = x * 2}"));
        assertEquals(15, eval("#{$y + 1}"));
        assertEquals(20, eval("#{list[1]}"));
        assertEquals("lamp", eval("#{dev.name}"));
    }

    @Test
    void translationTableWithDefault() {
        // state is "0", which is a key of levelName; "Ann" is not, so the table's default is used.
        assertEquals("off", eval("#{levelName(state)}"));
        assertEquals("dim", eval("#{levelName(name)}"));
    }

    @Test
    void malformedExpressionGivesNull() {
        assertNull(eval("#{* 2}"));
        assertNull(eval("#{(x}"));
    }
}
