package app.drawable;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ActionParser
{

    /**
     * The action elements directly under a layout, region or media element. Actions of nested
     * regions and media are left for those elements, so no action is read twice.
     */
    public static ArrayList<Element> getActionNodes(Element element)
    {
        ArrayList<Element> actions = new ArrayList<>();
        NodeList children = element.getChildNodes();

        for (int i = 0; i < children.getLength(); i++)
        {
            Node child = children.item(i);

            if (child instanceof Element && child.getNodeName().equals("action"))
            {
                actions.add((Element) child);
            }
        }

        return actions;
    }

    public static ArrayList<Element> parse(Element element)
    {
        return getActionNodes(element);
    }
}
