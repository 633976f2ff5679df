/*
 * Models one XFA action read from DOM elements: trigger, source and target descriptions, optional
 * numeric ids, command and layout codes, an enabled flag and screen bounds. createFromNodeList
 * turns a list of elements into actions that share caller-supplied bounds. createScheduled builds
 * a fixed webhook action from a schedule element. getSourceType maps the source string to an
 * integer code.
 */
package app.xfa.action;

import com.google.common.base.Strings;
import java.util.ArrayList;
import app.layout.Bounds;
import timber.log.Timber;
import org.w3c.dom.Element;

public final class XfaAction {
    /**
     * Each id stays 0 when its attribute is missing or empty.
     */
    public int widgetId;
    public int targetId;
    public String source;

    public Bounds bounds;
    public String actionType;
    public String triggerType;
    public String triggerCode;
    public int sourceId;
    public String target;

    public String layoutCode;
    public String commandCode;
    public boolean enabled;

    public XfaAction() {
    }

    /**
     * Builds one action per element. A node that fails to parse is logged and skipped, so the
     * result can be shorter than the input. Every action gets the same enabled flag and bounds
     * from the arguments.
     */
    public static ArrayList<XfaAction> createFromNodeList(ArrayList<Element> nodeList, int top, int left, int width, int height, boolean enabled) {
        ArrayList<XfaAction> arrayList = new ArrayList<>();
        for (Element element : nodeList) {
            try {
                XfaAction xfaAction = new XfaAction();
                // This parse only validates: a missing or non-numeric id throws
                // NumberFormatException, so the element is skipped, and the number is not kept.
                Integer.parseInt(element.getAttribute("id"));
                xfaAction.actionType = element.getAttribute("actionType");
                xfaAction.triggerType = element.getAttribute("triggerType");
                xfaAction.triggerCode = element.getAttribute("triggerCode");
                // DOM getAttribute returns an empty string for an absent attribute, so this guard
                // leaves the field at 0 instead of throwing.
                if (!Strings.isNullOrEmpty(element.getAttribute("widgetId"))) {
                    xfaAction.widgetId = Integer.parseInt(element.getAttribute("widgetId"));
                }
                if (!Strings.isNullOrEmpty(element.getAttribute("sourceId"))) {
                    xfaAction.sourceId = Integer.parseInt(element.getAttribute("sourceId"));
                }
                xfaAction.source = element.getAttribute("source");
                if (!Strings.isNullOrEmpty(element.getAttribute("targetId"))) {
                    xfaAction.targetId = Integer.parseInt(element.getAttribute("targetId"));
                }
                xfaAction.target = element.getAttribute("target");
                xfaAction.layoutCode = element.getAttribute("layoutCode");
                xfaAction.commandCode = element.getAttribute("commandCode");
                xfaAction.enabled = enabled;
                // Each action gets its own Bounds object built from the same four values.
                xfaAction.bounds = new Bounds(top, left, width, height);
                arrayList.add(xfaAction);
            } catch (Exception e) {
                Timber.tag("XFA:Action").d("createFromNodeList: failed to create action from node, e = %s", e.getMessage());
            }
        }
        return arrayList;
    }

    /**
     * Unlike createFromNodeList, a bad scheduleid throws to the caller. Ids stay 0, the action is
     * disabled and the bounds are zero.
     */
    public static XfaAction createScheduled(Element element) {
        XfaAction xfaAction = new XfaAction();
        // The same validation applies: a missing or non-numeric scheduleid throws
        // NumberFormatException to the caller.
        Integer.parseInt(element.getAttribute("scheduleid"));
        xfaAction.actionType = element.getAttribute("actionType");
        xfaAction.triggerType = "webhook";
        xfaAction.triggerCode = element.getAttribute("triggerCode");
        xfaAction.source = "schedule";
        xfaAction.target = "screen";
        xfaAction.layoutCode = element.getAttribute("layoutCode");
        xfaAction.commandCode = element.getAttribute("commandCode");
        xfaAction.enabled = false;
        xfaAction.bounds = new Bounds(0, 0, 0, 0);
        return xfaAction;
    }

    public final int getSourceType() {
        // A switch on a null String throws NullPointerException. Both factories set source from
        // getAttribute or a literal, so it is non-null for actions built by them.
        switch (this.source) {
            case "layout":
                return 3;
            case "region":
                return 2;
            case "widget":
                return 1;
            case "schedule":
                return 4;
            default:
                // Example: an empty source or "screen" maps to 5.
                return 5;
        }
    }
}
