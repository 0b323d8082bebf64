/*
 * Stand-in for the XML-RPC client library org.xmlrpc.android, which no registry serves: writes
 * and reads XML-RPC values. The stand-in server in stubs/ uses it too.
 */
package org.xmlrpc.android;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class XMLRPCSerializer {
    private static final String DATE_FORMAT = "yyyyMMdd'T'HH:mm:ss";

    /** Appends value as a complete value element. */
    public static void writeValue(StringBuilder sb, Object value) {
        sb.append("<value>");
        if (value == null) {
            sb.append("<nil/>");
        } else if (value instanceof CharSequence) {
            sb.append("<string>").append(escape(value.toString())).append("</string>");
        } else if (value instanceof Integer) {
            sb.append("<i4>").append(value).append("</i4>");
        } else if (value instanceof Boolean) {
            sb.append("<boolean>").append((Boolean) value ? 1 : 0).append("</boolean>");
        } else if (value instanceof Double) {
            sb.append("<double>").append(value).append("</double>");
        } else if (value instanceof Date) {
            sb.append("<dateTime.iso8601>").append(new SimpleDateFormat(DATE_FORMAT).format((Date) value)).append("</dateTime.iso8601>");
        } else if (value instanceof byte[]) {
            sb.append("<base64>").append(Base64.getEncoder().encodeToString((byte[]) value)).append("</base64>");
        } else if (value instanceof Object[]) {
            sb.append("<array><data>");
            for (Object item : (Object[]) value) {
                writeValue(sb, item);
            }
            sb.append("</data></array>");
        } else if (value instanceof Map<?, ?>) {
            sb.append("<struct>");
            for (Map.Entry<?, ?> member : ((Map<?, ?>) value).entrySet()) {
                sb.append("<member><name>").append(escape(String.valueOf(member.getKey()))).append("</name>");
                writeValue(sb, member.getValue());
                sb.append("</member>");
            }
            sb.append("</struct>");
        } else {
            // Long, Float, a List and every other unlisted type end here with an
            // IllegalArgumentException. The library's serializer also writes a Long as i8 and a
            // List as an array.
            throw new IllegalArgumentException("No XML-RPC type for " + value.getClass().getName());
        }
        sb.append("</value>");
    }

    /** Reads a value element back into the Java type it stands for. */
    public static Object readValue(Element value) throws XMLRPCException {
        List<Element> typed = children(value, null);
        if (typed.isEmpty()) {
            return value.getTextContent();
        }
        Element type = typed.get(0);
        String name = type.getTagName();
        String text = type.getTextContent().trim();
        try {
            if (name.equals("string")) {
                return type.getTextContent();
            } else if (name.equals("i4") || name.equals("int")) {
                return Integer.valueOf(text);
            } else if (name.equals("boolean")) {
                return text.equals("1");
            } else if (name.equals("double")) {
                return Double.valueOf(text);
            } else if (name.equals("dateTime.iso8601")) {
                return new SimpleDateFormat(DATE_FORMAT).parse(text);
            } else if (name.equals("base64")) {
                return Base64.getMimeDecoder().decode(text);
            } else if (name.equals("nil")) {
                return null;
            } else if (name.equals("array")) {
                List<Object> items = new ArrayList<Object>();
                for (Element item : children(child(type, "data"), "value")) {
                    items.add(readValue(item));
                }
                return items.toArray();
            } else if (name.equals("struct")) {
                Map<String, Object> members = new HashMap<String, Object>();
                for (Element member : children(type, "member")) {
                    members.put(child(member, "name").getTextContent(), readValue(child(member, "value")));
                }
                return members;
            }
        } catch (NumberFormatException e) {
            throw new XMLRPCException(e);
        } catch (ParseException e) {
            throw new XMLRPCException(e);
        }
        // An i8 element ends here too and is rejected, whereas the library's reader turns i8 into
        // a Long.
        throw new XMLRPCException("Unknown XML-RPC type " + name);
    }

    /** Parses an XML document and answers its root element. */
    public static Element parse(byte[] xml) throws XMLRPCException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
        } catch (Exception e) {
            throw new XMLRPCException(e);
        }
    }

    public static byte[] bytes(StringBuilder xml) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
    }

    /** The first child element of that name; an XMLRPCException when there is none. */
    public static Element child(Element parent, String name) throws XMLRPCException {
        List<Element> found = children(parent, name);
        if (found.isEmpty()) {
            throw new XMLRPCException("Missing <" + name + "> in <" + parent.getTagName() + ">");
        }
        return found.get(0);
    }

    /** Child elements of that name, or all child elements when name is null. */
    public static List<Element> children(Element parent, String name) {
        List<Element> found = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || ((Element) n).getTagName().equals(name))) {
                found.add((Element) n);
            }
        }
        return found;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
