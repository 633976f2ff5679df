/*
 * Checks how XfaAction is built from DOM action elements: createFromNodeList for actions inside a
 * region and createScheduled for a scheduled one. The helper actions parses an XML string and
 * returns every action element in document order, which is the list both factory methods take.
 */
package app.xfa.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XfaActionTest {
    private static ArrayList<Element> actions(String xml) throws Exception {
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                .getElementsByTagName("action");
        ArrayList<Element> elements = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    @Test
    public void regionActionsGetTheRegionAsTouchAreaAndBadNodesAreSkipped() throws Exception {
        ArrayList<XfaAction> parsed = XfaAction.createFromNodeList(actions("<r>"
                + "<action id='7' actionType='navWidget' triggerType='touch' source='widget' sourceId='12' target='region' targetId='3' widgetId='40'/>"
                + "<action id='8' actionType='next' triggerType='touch' widgetId='abc'/>"
                + "</r>"), 100, 50, 200, 80, true);

        assertEquals(1, parsed.size());
        XfaAction action = parsed.get(0);
        assertEquals("navWidget", action.actionType);
        assertEquals(12, action.sourceId);
        assertEquals(3, action.targetId);
        assertEquals(40, action.widgetId);
        // A widget source reads as type 1, while the scheduled webhook in the next test reads as
        // type 4.
        assertEquals(1, action.getSourceType());
        assertTrue(action.enabled);
        // Arguments are top, left, width, height: the area spans x 50..250 and y 100..180.
        assertTrue(action.bounds.contains(60, 110));
        // The point with y 60 lies above the area's top at 100, so it is outside even though x 110
        // is within.
        assertFalse(action.bounds.contains(110, 60));
    }

    @Test
    public void scheduledActionIsADisabledScreenWebhook() throws Exception {
        XfaAction action = XfaAction.createScheduled(actions(
                "<action scheduleid='5' actionType='navLayout' triggerCode='open' layoutCode='lobby'/>").get(0));

        assertEquals("webhook", action.triggerType);
        assertEquals("open", action.triggerCode);
        assertEquals("lobby", action.layoutCode);
        assertEquals(4, action.getSourceType());
        assertFalse(action.enabled);
    }
}
