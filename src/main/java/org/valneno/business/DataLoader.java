/*
 * Loads poem records from encrypted XML and JSON resources bundled on the classpath, and keeps a
 * set of favorite poem ids in SharedPreferences. Every query opens its resource anew through a
 * CipherInputStream built on the shared cipher, parses it into a DOM, walks the node elements and
 * builds Poem objects or count maps; nothing parsed is cached between calls. There are two XML
 * sources: tangshi300, whose fields are child elements, and poem_extra, whose fields are mostly
 * attributes. The language field picks either a file or its _tw counterpart, and getFavoriteList
 * resolves the ids saved by addFavorite and removeFavorite against both sources.
 */
package org.valneno.business;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.valneno.vo.Category;
import org.valneno.vo.Grade;
import org.valneno.vo.Poem;
import org.valneno.vo.Tag;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DataLoader {
    /**
     * Log tag, used only by getExtraListByGrade in this class.
     */
    private static final String TAG=DataLoader.class.getSimpleName();
    /**
     * Chooses the resource files: most methods read the plain files when this equals
     * Commons.JTLanguage and the _tw files for any other value. The constructor overwrites this
     * default.
     */
    private int language=Commons.JTLanguage;
    /**
     * The four SEARCH_ constants choose which field search and searchExtra test with a substring
     * match. A type value other than these four matches no case in their switch, so every node is
     * returned unfiltered.
     */
    public static final int SEARCH_AUTHOR=4659;
    public static final int SEARCH_TITLE=4660;
    public static final int SEARCH_CONTENT=4661;
    public static final int SEARCH_DESC=4662;
    /**
     * One cipher instance wrapped by every CipherInputStream this class opens, across all methods
     * and calls; it is assigned only in the constructor.
     */
    private Cipher cipher;

    public DataLoader(int language) {
        this.language = language;
        try {
            // If getDecodeAESCipher throws, the stack trace is printed, cipher stays null and
            // construction still completes, so the failure only shows up later when a resource is
            // read.
            cipher = FileEncryptUtils.getDecodeAESCipher();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //===================================== 唐诗和扩展诗 ============================================
    public Poem searchAllPoem(String title, String author) {
        // Looks in tangshi300 first and then in poem_extra, and returns the first node whose title
        // and author both equal the arguments exactly. Returns null when neither file has such a
        // node.
        Poem poem=null;
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
            // The plain file is read only when language equals JTLanguage; any other value reads
            // the _tw file.
            if(this.language==Commons.JTLanguage)
                doc = db.parse(new CipherInputStream(Objects.requireNonNull(this.getClass().getClassLoader()).getResourceAsStream("org/valneno/data/tangshi300.xml"),this.cipher));
            else
                doc = db.parse(new CipherInputStream(Objects.requireNonNull(this.getClass().getClassLoader()).getResourceAsStream("org/valneno/data/tangshi300_tw.xml"),this.cipher));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
        }
        // Each tangshi node is expected to hold title, auth, content and desc children; item(0)
        // takes the first of each, and id and img come from attributes.
        NodeList nodes = doc.getElementsByTagName("node");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element target_ele = (Element) nodes.item(i);
            String t = target_ele.getElementsByTagName("title").item(0).getTextContent();
            String a = target_ele.getElementsByTagName("auth").item(0).getTextContent();
            String c = target_ele.getElementsByTagName("content").item(0).getTextContent();
            String tr = target_ele.getElementsByTagName("desc").item(0).getTextContent();
            String id = target_ele.getAttribute("id");
            String img = target_ele.getAttribute("img");
            // Example: if a title and author pair appears in both files, the tangshi version is
            // returned here and poem_extra is never parsed.
            if(t.equals(title)&&author.equals(a)) {
                // The desc child text goes into the sixth constructor slot, and the literal 唐
                // fills the slot that extra poems take from their c attribute.
                return new Poem(id, t, a, "唐", c, tr, img);
            }
        }

        // This second parse runs only when no tangshi node matched, and it reuses the same factory
        // to build a fresh DocumentBuilder.
        try {
            db = dbf.newDocumentBuilder();
            if(this.language==Commons.JTLanguage)
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/poem_extra.xml"),this.cipher));
            else
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/poem_extra_tw.xml"),this.cipher));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
        }
        // In poem_extra, id, t (title), a (author), c, img and l are attributes, while c, d and
        // desc are child elements. The c attribute and the c child element are separate values.
        nodes = doc.getElementsByTagName("node");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element target_ele = (Element) nodes.item(i);
            String id=target_ele.getAttribute("id");
            String ti = target_ele.getAttribute("t");
            String a= target_ele.getAttribute("a");
            String c= target_ele.getAttribute("c");
            String img=target_ele.getAttribute("img");
            String l=target_ele.getAttribute("l");
            String con = target_ele.getElementsByTagName("c").item(0).getTextContent();
            String zhu = target_ele.getElementsByTagName("d").item(0).getTextContent();
            String desc = target_ele.getElementsByTagName("desc").item(0).getTextContent();
            if(ti.equals(title)&&author.equals(a)) {
                // Unlike the tangshi branch, this uses the eight-argument constructor, which takes
                // d and desc separately, and then sets the grade from attribute l.
                poem=new Poem(id,ti,a,c,con,zhu,img,desc);
                poem.setGrade(l);
                return poem;
            }
        }
        return null;
    }
    /**
     * Builds a combined list. Every extra poem comes first in document order, followed by each
     * short tangshi poem that is not already in the list by author and title.
     */
    public List<Poem> getSelectPoem() {
        List<Poem> poems=new ArrayList<>();
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
            if(this.language==Commons.JTLanguage)
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/poem_extra.xml"),this.cipher));
            else
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/poem_extra_tw.xml"),this.cipher));
        } catch (ParserConfigurationException e) {
            e.printStackTrace();

        } catch (SAXException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        }
        // Every extra node is added whatever its length. The d child is not read here, so the
        // sixth constructor argument is an empty string.
        NodeList nodes = doc.getElementsByTagName("node");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element target_ele = (Element) nodes.item(i);
            String id=target_ele.getAttribute("id");
            String ti = target_ele.getAttribute("t");
            String a= target_ele.getAttribute("a");
            String c= target_ele.getAttribute("c");
            String img=target_ele.getAttribute("img");
            String l=target_ele.getAttribute("l");
            String con = target_ele.getElementsByTagName("c").item(0).getTextContent();
            String desc = target_ele.getElementsByTagName("desc").item(0).getTextContent();
            Poem p=new Poem(id,ti,a,c,con,"",img,desc);
            // Grade comes from the l attribute; tangshi poems added below get no grade set.
            p.setGrade(l);
            poems.add(p);
        }



        try {
            db = dbf.newDocumentBuilder();
            if(this.language==Commons.JTLanguage)
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/tangshi300.xml"),this.cipher));
            else
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/tangshi300_tw.xml"),this.cipher));
        } catch (ParserConfigurationException e) {
            e.printStackTrace();

        } catch (SAXException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        }
        nodes = doc.getElementsByTagName("node");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element target_ele = (Element) nodes.item(i);
            String t = target_ele.getElementsByTagName("title").item(0).getTextContent();
            String a = target_ele.getElementsByTagName("auth").item(0).getTextContent();
            String c = target_ele.getElementsByTagName("content").item(0).getTextContent();
            // Tangshi poems whose content exceeds 120 characters are skipped. For example, content
            // of length 120 is kept and 121 is dropped. String.length counts UTF-16 units.
            if (c.length() > 120) continue;
            // Skips a tangshi poem when an extra with the same author and title is already
            // present, so the extra version wins. exist scans the whole list on every node, so the
            // cost grows with list size times node count.
            if (exist(poems, a, t)) continue;
            String id = target_ele.getAttribute("id");
            String img = target_ele.getAttribute("img");
            // Empty string in the sixth slot; the desc child is not read for these entries.
            poems.add(new Poem(id, t, a, "唐", c, "", img));

        }
        return poems;
    }
    /**
     * Linear scan that stops at the first poem whose author equals a and whose title equals c.
     * Both tests use String.equals, so the match is exact and sensitive to case and whitespace.
     */
    private boolean exist(List<Poem> list,String a,String c){
        for (Poem p: list) {
            if (p.getAuthor().equals(a)&&p.getTitle().equals(c))
                return true;
        }
        return false;
    }
    /**
     * Returns the extra poems whose a attribute equals author exactly, in document order, each
     * with its grade set. It returns an empty list when nothing matches.
     */
    public List<Poem> getExtraList(String author) {
        List<Poem> poems=new ArrayList<>();
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
            if(this.language==Commons.JTLanguage)
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/poem_extra.xml"),this.cipher));
            else
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/poem_extra_tw.xml"),this.cipher));
        } catch (ParserConfigurationException e) {
            e.printStackTrace();

        } catch (SAXException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        }
        NodeList nodes = doc.getElementsByTagName("node");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element target_ele = (Element) nodes.item(i);
            String a= target_ele.getAttribute("a");
            // Only matching nodes have their child elements read. The Poem gets the author
            // argument, which is identical to a at this point because equals passed.
            if (author.equals(a)) {
                String id=target_ele.getAttribute("id");
                String ti = target_ele.getAttribute("t");
                String c= target_ele.getAttribute("c");
                String img=target_ele.getAttribute("img");
                String l=target_ele.getAttribute("l");
                String con = target_ele.getElementsByTagName("c").item(0).getTextContent();
                String zhu = target_ele.getElementsByTagName("d").item(0).getTextContent();
                String desc = target_ele.getElementsByTagName("desc").item(0).getTextContent();
                Poem p=new Poem(id,ti,author,c,con,zhu,img,desc);
                p.setGrade(l);
                poems.add(p);
            }
        }
        return poems;
    }
    /**
     * Returns every extra poem in document order, with py, d, desc and grade filled in.
     */
    public List<Poem> getExtraList(){
        List<Poem> poems=new ArrayList<>();
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
            if(this.language==Commons.JTLanguage)
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/poem_extra.xml"),this.cipher));
            else
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/poem_extra_tw.xml"),this.cipher));
        } catch (ParserConfigurationException e) {
            e.printStackTrace();

        } catch (SAXException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        }
        NodeList nodes = doc.getElementsByTagName("node");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element target_ele = (Element) nodes.item(i);
            String id=target_ele.getAttribute("id");
            String t = target_ele.getAttribute("t");
            String a= target_ele.getAttribute("a");
            String c= target_ele.getAttribute("c");
            String img=target_ele.getAttribute("img");
            // This method requires a py child in every node, while getSelectPoem and the author
            // variant above never read it.
            String py = target_ele.getElementsByTagName("py").item(0).getTextContent();
            String con = target_ele.getElementsByTagName("c").item(0).getTextContent();
            String zhu = target_ele.getElementsByTagName("d").item(0).getTextContent();
            String l=target_ele.getAttribute("l");
            String desc = target_ele.getElementsByTagName("desc").item(0).getTextContent();
            Poem p=new Poem(id,t,a,c,con,zhu,img,desc);
            p.setPy(py);
            p.setGrade(l);
            poems.add(p);
        }
        return poems;
    }

    /**
     * Counts poems per a attribute in poem_extra. The entries come back in HashMap iteration
     * order, which is unspecified; sortAuthors can order them.
     */
    public List<Map.Entry<String, Integer>> getExtraAuthors(){
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
            if(this.language==Commons.JTLanguage)
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/poem_extra.xml"),this.cipher));
            else
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/poem_extra_tw.xml"),this.cipher));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
        }
        NodeList nodes = doc.getElementsByTagName("node");

        Map<String, Integer> counts = new HashMap<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Element target_ele = (Element) nodes.item(i);
            String a = target_ele.getAttribute("a");
            // Example: nodes with authors A, B, A produce A=2 and B=1.
            if(counts.containsKey(a)){
                int n=counts.get(a);
                counts.put(a,n+1);
            }
            else{
                counts.put(a,1);
            }
        }
        return new ArrayList<>(counts.entrySet());
    }
    /**
     * Substring search over poem_extra that returns matches in document order with grade and py
     * set. Every field the switch may test is read before filtering.
     */
    public List<Poem> searchExtra(String text, int type) {
        List<Poem> poems=new ArrayList<>();
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
            if(this.language==Commons.JTLanguage)
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/poem_extra.xml"),this.cipher));
            else
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/poem_extra_tw.xml"),this.cipher));
        } catch (ParserConfigurationException | IOException | SAXException e) {
            e.printStackTrace();

        }
        NodeList nodes = doc.getElementsByTagName("node");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element target_ele = (Element) nodes.item(i);
            String id=target_ele.getAttribute("id");
            String ti = target_ele.getAttribute("t");
            String a= target_ele.getAttribute("a");
            String l= target_ele.getAttribute("l");
            String py = target_ele.getElementsByTagName("py").item(0).getTextContent();
            String con = target_ele.getElementsByTagName("c").item(0).getTextContent();
            String zhu = target_ele.getElementsByTagName("d").item(0).getTextContent();
            String desc = target_ele.getElementsByTagName("desc").item(0).getTextContent();

            // SEARCH_DESC tests the d child text (zhu), not the desc child; search over tangshi300
            // tests that file's desc child instead.
            switch (type){
                case SEARCH_TITLE:
                    // String.contains is an exact, case-sensitive substring test; for example,
                    // text matches any title containing it anywhere.
                    if(!ti.contains(text))
                        continue;
                    break;
                case SEARCH_CONTENT:
                    if(!con.contains(text))
                        continue;
                    break;
                case SEARCH_AUTHOR:
                    if(!a.contains(text))
                        continue;
                    break;
                case SEARCH_DESC:
                    if(!zhu.contains(text))
                        continue;
                    break;
            }
            // img and the c attribute are read only for nodes that passed the filter.
            String img=target_ele.getAttribute("img");
            String c= target_ele.getAttribute("c");
            Poem p=new Poem(id,ti,a,c,con,zhu,img,desc);
            p.setGrade(l);
            p.setPy(py);
            poems.add(p);
        }
        return poems;
    }

    /**
     * Returns the extra poems whose l attribute equals grade.getLevel(), regrouped so that poems
     * sharing the same f attribute sit next to each other.
     */
    public List<Poem> getExtraListByGrade(Grade grade){
        // Debug log of the requested level under the class tag.
        Log.d(TAG,grade.getLevel());
        List<Poem> poems=new ArrayList<>();
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
            if(this.language==Commons.JTLanguage)
                doc = db.parse(new CipherInputStream(Objects.requireNonNull(this.getClass().getClassLoader()).getResourceAsStream("org/valneno/data/poem_extra.xml"),this.cipher));
            else
                doc = db.parse(new CipherInputStream(Objects.requireNonNull(this.getClass().getClassLoader()).getResourceAsStream("org/valneno/data/poem_extra_tw.xml"),this.cipher));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();

        }
        NodeList nodes = doc.getElementsByTagName("node");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element target_ele = (Element) nodes.item(i);
            String l=target_ele.getAttribute("l");
            String id= target_ele.getAttribute("id");
            // Exact string equality between the l attribute and the level; nodes that do not match
            // skip all further reads.
            if(l.equals(grade.getLevel())) {
                String ti = target_ele.getAttribute("t");
                String a = target_ele.getAttribute("a");
                String img = target_ele.getAttribute("img");
                String c = target_ele.getAttribute("c");
                String py = target_ele.getElementsByTagName("py").item(0).getTextContent();
                String con = target_ele.getElementsByTagName("c").item(0).getTextContent();
                String zhu = target_ele.getElementsByTagName("d").item(0).getTextContent();
                String desc = target_ele.getElementsByTagName("desc").item(0).getTextContent();
                String from= target_ele.getAttribute("f");
                Poem p = new Poem(id, ti, a, c, con, zhu, img, desc);
                // The grade is set from the argument's level, which is the same string as l here.
                // setFrom stores f, which drives the grouping below.
                p.setGrade(grade.getLevel());
                p.setPy(py);
                p.setFrom(from);
                poems.add(p);
            }
        }
        // Groups poems by getFrom into lists kept in document order. Example: matches whose f
        // values in document order are P, Q, P become either P, P, Q or Q, P, P in the result.
        Map<String,List<Poem>> pools=new HashMap<>();
        for(Poem p:poems){
            List<Poem> pool=pools.get(p.getFrom());
            if(pool==null){
                pool=new ArrayList<>();
                pool.add(p);
                pools.put(p.getFrom(),pool);
            }else{
                pool.add(p);
            }
        }
        List<Poem> plist=new ArrayList<>();
        // Groups are emitted in HashMap key order, which is unspecified, so only adjacency within
        // a group is guaranteed, not the order between groups.
        for(String key:pools.keySet())
            plist.addAll(pools.get(key));
        return plist;
    }

    /**
     * Returns the extra poems whose c attribute equals chaodai exactly, in document order, with
     * grade and py set.
     */
    public List<Poem> getListByChaodai(String chaodai) {
        List<Poem> poems=new ArrayList<>();
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
            if(this.language==Commons.JTLanguage)
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/poem_extra.xml"),this.cipher));
            else
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/poem_extra_tw.xml"),this.cipher));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();

        }
        NodeList nodes = doc.getElementsByTagName("node");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element target_ele = (Element) nodes.item(i);
            String id= target_ele.getAttribute("id");
            String c= target_ele.getAttribute("c");
            if(chaodai.equals(c)) {
                String ti = target_ele.getAttribute("t");
                String a = target_ele.getAttribute("a");
                String img = target_ele.getAttribute("img");
                String l=target_ele.getAttribute("l");
                String py = target_ele.getElementsByTagName("py").item(0).getTextContent();
                String con = target_ele.getElementsByTagName("c").item(0).getTextContent();
                String zhu = target_ele.getElementsByTagName("d").item(0).getTextContent();
                String desc = target_ele.getElementsByTagName("desc").item(0).getTextContent();
                Poem p = new Poem(id, ti, a, c, con, zhu, img, desc);
                p.setGrade(l);
                p.setPy(py);
                poems.add(p);
            }
        }


        return poems;
    }
    /**
     * Counts extra poems per c attribute and returns the entries sorted by count, highest first.
     */
    public List<Map.Entry<String, Integer>> getCDs() {
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        try {

            db = dbf.newDocumentBuilder();
            if(this.language==Commons.JTLanguage)
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/poem_extra.xml"),this.cipher));
            else
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/poem_extra_tw.xml"),this.cipher));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
        }
        NodeList nodes = doc.getElementsByTagName("node");

        Map<String, Integer> counts = new HashMap<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Element target_ele = (Element) nodes.item(i);
            String c=target_ele.getAttribute("c");
            if(counts.containsKey(c)){
                int n=counts.get(c);
                counts.put(c,n+1);
            }
            else{
                counts.put(c,1);
            }
        }
        List<Map.Entry<String, Integer>> list =new ArrayList<>(counts.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                // Reversed subtraction sorts in descending order: for counts 7 and 3 it returns 3
                // - 7 = -4, so 7 comes first. Collections.sort is stable, so ties keep their
                // HashMap order.
                return o2.getValue()-o1.getValue();
            }
        });
        return list;
    }
    /**
     * Returns every tangshi poem in document order through the nine-argument constructor, which
     * also takes the type and py child texts.
     */
    public List<Poem> getList() {
        List<Poem> poems=new ArrayList<>();
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
            if(this.language==Commons.JTLanguage)
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/tangshi300.xml"),this.cipher));
            else
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/tangshi300_tw.xml"),this.cipher));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
        }
        NodeList nodes = doc.getElementsByTagName("node");

        for (int i = 0; i < nodes.getLength(); i++) {
            Element target_ele = (Element) nodes.item(i);
            String id=target_ele.getAttribute("id");
            String ti = target_ele.getElementsByTagName("title").item(0).getTextContent();
            String a = target_ele.getElementsByTagName("auth").item(0).getTextContent();
            String t = target_ele.getElementsByTagName("type").item(0).getTextContent();
            String con = target_ele.getElementsByTagName("content").item(0).getTextContent();
            String py = target_ele.getElementsByTagName("py").item(0).getTextContent();
            String zhu = target_ele.getElementsByTagName("desc").item(0).getTextContent();
            String img=target_ele.getAttribute("img");
            // The literal 唐 goes in the fourth slot here too; desc text is passed as the eighth
            // argument.
            poems.add(new Poem(id,ti,a,"唐",t,con,py,zhu,img));

        }
        return poems;
    }

    /**
     * Counts tangshi poems per auth child text. The entries are returned unsorted in HashMap
     * order, for sortAuthors to order.
     */
    public List<Map.Entry<String, Integer>> getAuthors() {
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
            if(this.language==Commons.JTLanguage)
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/tangshi300.xml"),this.cipher));
            else
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/tangshi300_tw.xml"),this.cipher));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
        }
        NodeList nodes = doc.getElementsByTagName("node");

        Map<String, Integer> counts = new HashMap<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Element target_ele = (Element) nodes.item(i);
            String a = target_ele.getElementsByTagName("auth").item(0).getTextContent();
            if(counts.containsKey(a)){
                int n=counts.get(a);
                counts.put(a,n+1);
            }
            else{
                counts.put(a,1);
            }
        }
        return new ArrayList<>(counts.entrySet());
    }

    /**
     * Sorts list in place and returns the same instance. When type is 0 it sorts by key with a
     * Chinese-locale Collator, ascending when order is 0 and descending otherwise. Any other type
     * sorts by count, descending when order is 0 and ascending otherwise.
     */
    public List<Map.Entry<String, Integer>> sortAuthors(List<Map.Entry<String, Integer>> list,int type,int order){
        if(type==0){
            if(order==0){
                Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
                    // A new Collator is created for each comparator instance, so each call to
                    // sortAuthors gets its own.
                    Collator cmp = Collator.getInstance(Locale.CHINESE);
                    @Override
                    public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                        return cmp.compare(o1.getKey(),o2.getKey());
                    }
                });
            }else {
                Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
                    Collator cmp = Collator.getInstance(Locale.CHINESE);
                    @Override
                    public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                        // Negating the collator result reverses the name order; this is the only
                        // difference from the branch above.
                        return -cmp.compare(o1.getKey(),o2.getKey());
                    }
                });
            }
        }else{
            if(order==0){
                Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
                    @Override
                    public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                        // Count order is descending here: for counts 5 and 3 the result is 3 - 5 =
                        // -2, so 5 sorts first.
                        return o2.getValue() - o1.getValue();
                    }
                });
            }else{
                Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
                    @Override
                    public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                        // Ascending counts, the mirror of the branch above; ties keep their
                        // incoming order because the sort is stable.
                        return o1.getValue() - o2.getValue();
                    }
                });
            }

        }
        return list;
    }
    /**
     * Returns the tangshi poems whose auth text equals author exactly, in document order. A null
     * author matches nothing, because a.equals(null) is false.
     */
    public List<Poem> getList(String author) {
        List<Poem> poems=new ArrayList<>();
        Document doc=null;
        DocumentBuilderFactory dbf = null;
        dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = null;
        try {
            db = dbf.newDocumentBuilder();
            if(this.language==Commons.JTLanguage)
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/tangshi300.xml"),this.cipher));
            else
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/tangshi300_tw.xml"),this.cipher));
        } catch (ParserConfigurationException e) {
            e.printStackTrace();

        } catch (SAXException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        }
        // Reads the auth child first so that non-matching nodes skip the remaining child lookups.
        NodeList nodes = doc.getElementsByTagName("node");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element target_ele = (Element) nodes.item(i);
            String a = target_ele.getElementsByTagName("auth").item(0).getTextContent();
            if (a.equals(author)) {
                String id = target_ele.getAttribute("id");
                String ti = target_ele.getElementsByTagName("title").item(0).getTextContent();
                String t = target_ele.getElementsByTagName("type").item(0).getTextContent();
                String con = target_ele.getElementsByTagName("content").item(0).getTextContent();
                String py = target_ele.getElementsByTagName("py").item(0).getTextContent();
                String zhu = target_ele.getElementsByTagName("desc").item(0).getTextContent();
                String img = target_ele.getAttribute("img");
                poems.add(new Poem(id, ti, author, "唐", t, con, py, zhu, img));

            }

        }

        return poems;
    }
    /**
     * Counts tangshi poems per type child text and returns the entries with the most frequent type
     * first.
     */
    public List<Map.Entry<String, Integer>> getTypes() {
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
            if(this.language==Commons.JTLanguage)
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/tangshi300.xml"),this.cipher));
            else
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/tangshi300_tw.xml"),this.cipher));
        } catch (ParserConfigurationException e) {
            e.printStackTrace();

        } catch (SAXException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        }
        NodeList nodes = doc.getElementsByTagName("node");
        Map<String, Integer> counts = new HashMap<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Element target_ele = (Element) nodes.item(i);
            String t = target_ele.getElementsByTagName("type").item(0).getTextContent();
            if(counts.containsKey(t)){
                int n=counts.get(t);
                counts.put(t,n+1);
            }
            else{
                counts.put(t,1);
            }


        }
        List<Map.Entry<String, Integer>> list =new ArrayList<>(counts.entrySet());
        // Reversed subtraction gives descending counts, the same as in getCDs.
        Collections.sort(list, (o1, o2) -> o2.getValue()-o1.getValue());

        return list;
    }
    /**
     * Tangshi matches come first, then extra matches. Each call parses its own file, and a poem
     * present in both files appears twice because nothing removes duplicates.
     */
    public List<Poem> searchAll(String text, int type) {
        List<Poem> poems=new ArrayList<>();
        poems.addAll(this.search(text, type));
        poems.addAll(this.searchExtra(text,type));
        return poems;
    }
    /**
     * Substring search over tangshi300 that returns matches in document order. It uses the same
     * constant rules as searchExtra, with SEARCH_DESC applied to this file's desc child.
     */
    public List<Poem> search(String text, int type) {
        List<Poem> poems=new ArrayList<>();
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
            if(this.language==Commons.JTLanguage)
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/tangshi300.xml"),this.cipher));
            else
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/tangshi300_tw.xml"),this.cipher));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();

        }
        NodeList nodes = doc.getElementsByTagName("node");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element target_ele = (Element) nodes.item(i);
            String id=target_ele.getAttribute("id");
            String ti = target_ele.getElementsByTagName("title").item(0).getTextContent();
            String con = target_ele.getElementsByTagName("content").item(0).getTextContent();
            String py = target_ele.getElementsByTagName("py").item(0).getTextContent();
            String zhu = target_ele.getElementsByTagName("desc").item(0).getTextContent();
            String a = target_ele.getElementsByTagName("auth").item(0).getTextContent();
            switch (type){
                case SEARCH_TITLE:
                    if(!ti.contains(text))
                        continue;
                    break;
                case SEARCH_CONTENT:
                    if(!con.contains(text))
                        continue;
                    break;
                case SEARCH_AUTHOR:
                    if(!a.contains(text))
                        continue;
                    break;
                case SEARCH_DESC:
                    if(!zhu.contains(text))
                        continue;
                    break;
            }
            // The type child is read only for nodes that passed the filter.
            String t = target_ele.getElementsByTagName("type").item(0).getTextContent();

            String img=target_ele.getAttribute("img");
            poems.add(new Poem(id,ti,a,"唐",t,con,py,zhu,img));
        }
        return poems;
    }
    /**
     * Returns the tangshi poems whose type child text equals type exactly; the argument itself is
     * stored on each Poem.
     */
    public List<Poem> getListByType(String type) {
        List<Poem> poems=new ArrayList<>();
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
            if(this.language==Commons.JTLanguage)
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/tangshi300.xml"),this.cipher));
            else
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/tangshi300_tw.xml"),this.cipher));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();

        }
        NodeList nodes = doc.getElementsByTagName("node");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element target_ele = (Element) nodes.item(i);
            // Non-matching nodes are skipped before any other field is read.
            if(!target_ele.getElementsByTagName("type").item(0).getTextContent().equals(type)) continue;
            String id=target_ele.getAttribute("id");
            String t = target_ele.getElementsByTagName("title").item(0).getTextContent();
            String a = target_ele.getElementsByTagName("auth").item(0).getTextContent();
            String con = target_ele.getElementsByTagName("content").item(0).getTextContent();
            String py = target_ele.getElementsByTagName("py").item(0).getTextContent();
            String zhu = target_ele.getElementsByTagName("desc").item(0).getTextContent();
            String img=target_ele.getAttribute("img");
            poems.add(new Poem(id,t,a,"唐", type,con,py,zhu,img));
        }
        return poems;
    }


    /**
     * Favorites are a string set of poem ids under key favorite1 in the private preferences file
     * config. A missing key yields null, which counts as not favorited.
     */
    public boolean hasFavorite(Context context, Poem poem) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        Set<String> favoriteList = sharedPreferences.getStringSet("favorite1",null);
        return favoriteList != null && favoriteList.contains(poem.getId());
    }
    public void addFavorite(Context context,Poem poem){
        SharedPreferences sharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        // The stored set is copied into a fresh TreeSet, so the set returned by SharedPreferences
        // is not changed in place and a new instance is what gets written back. Adding an id that
        // is already present leaves the set unchanged.
        Set<String> favoriteList = new TreeSet<>(sharedPreferences.getStringSet("favorite1",new TreeSet<String>()));
        favoriteList.add(poem.getId());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putStringSet("favorite1",favoriteList);
        // apply writes to memory at once and persists in the background, so a following
        // hasFavorite in the same process already sees the id.
        editor.apply();
    }
    public void removeFavorite(Context context,Poem poem){
        SharedPreferences sharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        Set<String> favoriteList = new TreeSet<>(sharedPreferences.getStringSet("favorite1",new TreeSet<String>()));
        // Returns without editing when nothing is stored.
        if(favoriteList.size()<=0) return;
        favoriteList.remove(poem.getId());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // When the last id is removed the key itself is deleted rather than stored as an empty
        // set, so hasFavorite then reads null.
        if(favoriteList.size()==0)
            editor.remove("favorite1");
        else
            editor.putStringSet("favorite1",favoriteList);
        editor.apply();
    }
    /**
     * Resolves the saved ids against tangshi300 first and then poem_extra. Results follow document
     * order in each file, not the order in which favorites were added, and an id found in both
     * files yields two entries.
     */
    public List<Poem> getFavoriteList(Context context) {
        List<Poem> poems=new ArrayList<>();
        SharedPreferences sharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        Set<String> favoriteList = new TreeSet<>(sharedPreferences.getStringSet("favorite1",new TreeSet<String>()));
        // With no saved ids it returns an empty list without parsing either file.
        if(favoriteList.size()<=0) return poems;
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
            // This branch tests FTLanguage, so any other value reads the plain tangshi file.
            if(this.language==Commons.FTLanguage)
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/tangshi300_tw.xml"),this.cipher));
            else
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/tangshi300.xml"),this.cipher));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
        }
        NodeList nodes = doc.getElementsByTagName("node");

        for (int i = 0; i < nodes.getLength(); i++) {
            Element target_ele = (Element) nodes.item(i);
            String id=target_ele.getAttribute("id");
            // Only nodes whose id attribute is in the saved set are built.
            if(favoriteList.contains(id)) {
                String ti = target_ele.getElementsByTagName("title").item(0).getTextContent();
                String a = target_ele.getElementsByTagName("auth").item(0).getTextContent();
                String t = target_ele.getElementsByTagName("type").item(0).getTextContent();
                String con = target_ele.getElementsByTagName("content").item(0).getTextContent();
                String py = target_ele.getElementsByTagName("py").item(0).getTextContent();
                String zhu = target_ele.getElementsByTagName("desc").item(0).getTextContent();
                String img = target_ele.getAttribute("img");
                poems.add(new Poem(id, ti, a, "唐", t, con, py, zhu, img));
            }
        }

        // The second file is chosen by the usual JTLanguage test, unlike the first parse above.
        try {
            db = dbf.newDocumentBuilder();
            if(this.language==Commons.JTLanguage)
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/poem_extra.xml"),this.cipher));
            else
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/poem_extra_tw.xml"),this.cipher));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
        }
        nodes = doc.getElementsByTagName("node");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element target_ele = (Element) nodes.item(i);
            String id=target_ele.getAttribute("id");
            if(favoriteList.contains(id)) {
                String ti = target_ele.getAttribute("t");
                String a= target_ele.getAttribute("a");
                String c= target_ele.getAttribute("c");
                String img=target_ele.getAttribute("img");
                String py = target_ele.getElementsByTagName("py").item(0).getTextContent();
                String con = target_ele.getElementsByTagName("c").item(0).getTextContent();
                String zhu = target_ele.getElementsByTagName("d").item(0).getTextContent();
                String desc = target_ele.getElementsByTagName("desc").item(0).getTextContent();
                // Extra favorites use the nine-argument constructor with an empty string in the
                // type slot and the d text as the eighth argument. setZhu is then called with the
                // desc text.
                Poem p=new Poem(id,ti,a,c,"",con,py,zhu,img);
                p.setZhu(desc);
                poems.add(p);
            }
        }
        return poems;
    }

    /**
     * Builds one Tag per distinct word found in the tag attributes of tangshi300. The TreeMap
     * returns the tags in String natural order, and each tag's ids are in document order.
     */
    public List<Tag> getTags() {
        List<Tag> tags=new ArrayList<>();
        Map<String,List<String>> map=new TreeMap<>();
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
            if(this.language==Commons.JTLanguage)
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/tangshi300.xml"),this.cipher));
            else
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/tangshi300_tw.xml"),this.cipher));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
        }
        NodeList nodes = doc.getElementsByTagName("node");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element target_ele = (Element) nodes.item(i);
            String id=target_ele.getAttribute("id");
            String tag=target_ele.getAttribute("tag");
            // TextUtils.isEmpty is true for null and empty strings, so nodes without tags are
            // skipped.
            if(!TextUtils.isEmpty(tag)){
                // Words are split on single spaces. Example: node 7 with tag "a b" adds 7 under a
                // and under b, and a later node with tag "a" appends its id to a's list.
                String []temp=tag.split(" ");
                for (String str:temp) {
                    if(map.containsKey(str)){
                        map.get(str).add(id);
                    }else{
                        List<String> ids=new ArrayList<>();
                        ids.add(id);
                        map.put(str,ids);
                    }
                }
            }

        }
        // Each entry becomes a Tag holding the list that was collected, not a copy.
        for(String str:map.keySet()){
            tags.add(new Tag(str,map.get(str)));
        }
        return tags;
    }

    /**
     * Fetches the tangshi poems for each id of the tag, in the order given by t.getIds(); an id
     * listed twice yields the poem twice.
     */
    public List<Poem> getPoemByIds(Tag t) {
        List<Poem> poems=new ArrayList<>();
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
            if(this.language==Commons.JTLanguage)
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/tangshi300.xml"),this.cipher));
            else
                doc = db.parse(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/tangshi300_tw.xml"),this.cipher));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
        }
        // A single XPath instance is reused for every id lookup.
        XPath xpath= XPathFactory.newInstance().newXPath();
        for(String id:t.getIds()){
            Element target_ele=null;
            try {
                // The expression requires a document root named root with node children, and it is
                // evaluated against the whole document once per id. NODE returns the first
                // matching element.
                target_ele=(Element) xpath.evaluate("/root/node"+"[@id='"+id+"']", doc, XPathConstants.NODE);
            } catch (XPathExpressionException e) {
                e.printStackTrace();
            }

            String ti = target_ele.getElementsByTagName("title").item(0).getTextContent();
            String a = target_ele.getElementsByTagName("auth").item(0).getTextContent();
            String ty = target_ele.getElementsByTagName("type").item(0).getTextContent();
            String con = target_ele.getElementsByTagName("content").item(0).getTextContent();
            String py = target_ele.getElementsByTagName("py").item(0).getTextContent();
            String zhu = target_ele.getElementsByTagName("desc").item(0).getTextContent();
            String img = target_ele.getAttribute("img");
            poems.add(new Poem(id, ti, a, "唐", ty, con, py, zhu, img));
        }
        return poems;
    }

    /**
     * Reads the tags resource, or tags_tw for other languages, as JSON and turns it into
     * categories of tags with their id lists.
     */
    public List<Category> readTags(){
        List<Category> categories=new ArrayList<>();
        BufferedReader br=null;
        StringBuilder sb=new StringBuilder();
        try {
            if(this.language==Commons.JTLanguage)
                br=new BufferedReader(new InputStreamReader(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/tags"),this.cipher),"utf-8"));
            else
                br=new BufferedReader(new InputStreamReader(new CipherInputStream(this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/tags_tw"),this.cipher),"utf-8"));
            // Lines are appended without separators, so line breaks are dropped before parsing;
            // JSON treats them as whitespace outside strings anyway.
            String line;
            while ((line=br.readLine())!=null){
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            // The reader is closed in finally even after a read error, and the text read so far is
            // still parsed below.
            if(br!=null){
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            // The expected shape is an array of objects, each with a name under n and an array ts
            // of objects holding name and an ids array of strings.
            JSONArray root=new JSONArray(sb.toString());
            for (int i=0;i<root.length();i++){
                JSONObject node=root.getJSONObject(i);
                Category category=new Category();
                category.setName(node.getString("n"));
                JSONArray ts=node.getJSONArray("ts");
                for (int j=0;j<ts.length();j++){
                    JSONObject item=ts.getJSONObject(j);
                    Tag t=new Tag();
                    t.setName(item.getString("name"));
                    JSONArray values=item.getJSONArray("ids");
                    for (int k=0;k<values.length();k++){
                        String id=values.getString(k);
                        // Ids are appended to the list returned by getIds, so Tag must return a
                        // mutable list that it keeps.
                        t.getIds().add(id);
                    }
                    category.getTags().add(t);
                }
                categories.add(category);
            }
        } catch (JSONException e) {
            // Categories completed before a JSONException remain in the returned list, so a
            // malformed entry gives a partial result rather than an empty one.
            e.printStackTrace();
        }
        return categories;
    }

    /**
     * Compares strings with the Collator for Locale.CHINA, cast to RuleBasedCollator. As an inner
     * class, each instance needs an enclosing DataLoader.
     */
    class ChinaWordComparator implements Comparator<String> {
        RuleBasedCollator collator = (RuleBasedCollator) Collator.getInstance(Locale.CHINA);
        @Override
        public int compare(String o1, String o2) {
            return collator.compare(o1,o2);
        }
    }
    class CountComparator implements Comparator<Map.Entry<String,Integer>>{
        @Override
        public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
            // Ascending by count, the opposite of the order getCDs and getTypes produce.
            return o1.getValue()-o2.getValue();
        }
    }
}
