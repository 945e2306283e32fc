package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job: fetch a device binding from the cloud and run an action. */
class CloudBindingTest {

    @BeforeAll
    static void startCloud() throws Exception {
        StandIn.cloud();
    }

    @Test
    void fetchesBindingAndRunsTemplateAction() {
        ServiceInvoker invoker = new ServiceInvoker("demo", "demo");
        assertTrue(invoker.isAvailable());
        JSONObject params = new JSONObject().put("$name", "lamp").put("$width", 3).put("$height", 4);
        JSONObject result = (JSONObject) invoker.invokeAction("describe", params);
        assertEquals("lamp: LAMP", result.getString("label"));
        assertEquals(13, result.getInt("area"));
    }

    @Test
    void bindingTheCloudLacksIsUnavailable() {
        assertFalse(new ServiceInvoker("demo", "nosuchdevice").isAvailable());
    }
}
