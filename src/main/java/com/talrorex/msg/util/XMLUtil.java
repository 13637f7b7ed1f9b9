package com.talrorex.msg.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class XMLUtil {

    /**
     * A file that can't be read or parsed fails with IOException.
     */
    public static Document readDocumentFromFile(File file, String charset) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), charset)) {
            return new SAXReader().read(reader);
        } catch (DocumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * The attribute of that name, or null when the element has none.
     */
    public static String getValue(Element element, String name) {
        return element.attributeValue(name);
    }
}
