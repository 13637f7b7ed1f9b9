/*
 * Holds client connection settings, starting from built-in defaults and overriding them from
 * context.xml in the working directory. The constructor reads the file and collects each param
 * element under params into a name-to-value map with getParam. loadClientParams then copies the
 * eight known settings from that map into the fields. If the file cannot be read, the IOException
 * is printed, the defaults stay in place and params stays null.
 */
package com.talrorex.msg.util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public class ContextXML {
    Element root = null;

    /**
     * Null unless a params element was found.
     */
    Map<String, String> params;

    private long sendTimeOut = 50*1000;
    private String centerIp = "10.28.110.203";
    private int centerPort = 7348;
    private String appId = "officecard";
    private String usercode = "test";
    private int connSize = 20;
    private int getTimeOut = 3000;
    private int idleTime = 10*1000;

    public long getSendTimeOut() {
        return sendTimeOut;
    }

    public void setSendTimeOut(long sendTimeOut) {
        this.sendTimeOut = sendTimeOut;
    }

    public String getCenterIp() {
        return centerIp;
    }

    public void setCenterIp(String centerIp) {
        this.centerIp = centerIp;
    }

    public int getCenterPort() {
        return centerPort;
    }

    public void setCenterPort(int centerPort) {
        this.centerPort = centerPort;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getUsercode() {
        return usercode;
    }

    public void setUsercode(String usercode) {
        this.usercode = usercode;
    }

    public int getConnSize() {
        return connSize;
    }

    public void setConnSize(int connSize) {
        this.connSize = connSize;
    }

    public int getGetTimeOut() {
        return getTimeOut;
    }

    public void setGetTimeOut(int getTimeOut) {
        this.getTimeOut = getTimeOut;
    }

    public int getIdleTime() {
        return idleTime;
    }

    public void setIdleTime(int idleTime) {
        this.idleTime = idleTime;
    }

    public ContextXML() {
        Document doc = null;
        try {
            doc = XMLUtil.readDocumentFromFile(new File(System.getProperty("user.dir"), "context.xml"), "UTF-8");
            root = doc.getRootElement();

            // Without a params element the defaults are kept and params stays null.
            Element paramsElement = root.element("params");
            if (paramsElement != null) {
                params = getParam(paramsElement.elements("param"));
                loadClientParams();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Map<String, String> getParams() {
        return params;
    }


    /**
     * If a name appears twice, the later element's value wins, since HashMap.put replaces the
     * earlier entry.
     */
    public Map<String, String> getParam(List<Element> params) {
        HashMap<String, String> map = new HashMap<String, String>(params.size());
        String name;
        String value;
        for (Element element : params) {
            name = XMLUtil.getValue(element, "name");
            value = XMLUtil.getValue(element, "value");
            map.put(name, value);
        }
        return map;
    }

    /**
     * Once params exists, all eight names must be present. A missing centerIp, appId or usercode
     * becomes null. A missing or non-numeric number makes valueOf throw NumberFormatException,
     * which the constructor does not catch.
     */
    private void loadClientParams() {
        sendTimeOut = Long.valueOf(params.get("sendTimeOut"));
        centerIp = params.get("centerIp");
        centerPort = Integer.valueOf(params.get("centerPort"));
        appId = params.get("appId");
        usercode = params.get("usercode");
        connSize = Integer.valueOf(params.get("connSize"));
        getTimeOut = Integer.valueOf(params.get("getTimeOut"));
        idleTime = Integer.valueOf(params.get("idleTime"));
    }

}
