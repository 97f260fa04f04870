/*
 * Loads author and history data from AES-encrypted classpath text resources, decrypting them as
 * streams with the cipher from FileEncryptUtils and reading UTF-8 lines split on @@. Each method
 * picks the _tw resource when language equals Commons.FTLanguage, and the plain one for any other
 * value. getAll returns authors in file order, read indexes them by name for getIntro, and
 * getAllHistory maps a year to its text. All exceptions are caught, so a bad line stops reading
 * and the entries gathered before it are returned.
 */
package org.valneno.business;

import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.valneno.vo.Author;

public class AuthorUtils {
    public SparseArray<String> getAllHistory(int language) {
        SparseArray<String> rt = new SparseArray<>();
        Cipher cipher = null;
        BufferedReader reader = null;
        try {
            // A new cipher is taken for each call, so each read decrypts its resource from the
            // start.
            cipher = FileEncryptUtils.getDecodeAESCipher();
            if(language!=Commons.FTLanguage){
                reader = new BufferedReader(new InputStreamReader(new CipherInputStream(AuthorUtils.this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/history.txt"), cipher),"utf-8"));
            }else{
                reader = new BufferedReader(new InputStreamReader(new CipherInputStream(AuthorUtils.this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/history_tw.txt"), cipher),"utf-8"));
            }
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines have the form year@@text, and anything after a second @@ is ignored.
                // SparseArray.put replaces, so a repeated year keeps the text of its last line.
                String[] fields = line.split("@@");
                int y = Integer.parseInt(fields[0]);
                rt.put(y, fields[1]);
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return rt;
    }

    public List<Author> getAll(int language) {
        List<Author> rt = new ArrayList<>();
        BufferedReader reader = null;
        try {
            Cipher cipher = FileEncryptUtils.getDecodeAESCipher();
            if(language!=Commons.FTLanguage){
                reader = new BufferedReader(new InputStreamReader(new CipherInputStream(AuthorUtils.this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/authors.txt"), cipher),"utf-8"));
            }else{
                reader = new BufferedReader(new InputStreamReader(new CipherInputStream(AuthorUtils.this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/authors_tw.txt"), cipher),"utf-8"));
            }
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("@@");
                String name = fields[0];
                // The years field is split on the dash character, so "701—762" gives start 701 and
                // end 762; a missing or non-numeric part throws and ends the reading.
                String[] years = fields[1].split("—");
                int startY = Integer.parseInt(years[0]);
                int endY = Integer.parseInt(years[1]);
                // The third field becomes the author's introduction text.
                rt.add(new Author(name,startY,endY,fields[2]));
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return rt;
    }
    private HashMap<String, Author> read(int language) {
        HashMap<String, Author> rt = new HashMap<>();
        BufferedReader reader = null;
        try {
            Cipher cipher = FileEncryptUtils.getDecodeAESCipher();
            if(language!=Commons.FTLanguage){
                reader = new BufferedReader(new InputStreamReader(new CipherInputStream(AuthorUtils.this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/authors.txt"), cipher),"utf-8"));
            }else{
                reader = new BufferedReader(new InputStreamReader(new CipherInputStream(AuthorUtils.this.getClass().getClassLoader().getResourceAsStream("org/valneno/data/authors_tw.txt"), cipher),"utf-8"));
            }
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("@@");
                String[] years = fields[1].split("—");
                // A years field without exactly two parts prints the name to standard output. With
                // one part, years[1] then throws and the reading stops; with three or more parts,
                // the first two are used.
                if (years.length != 2) {
                    System.out.println(fields[0]);
                }
                int startY = Integer.parseInt(years[0]);
                int endY = Integer.parseInt(years[1]);
                // Keyed by name, so for a repeated name the last line wins.
                rt.put(fields[0], new Author(fields[0],startY,endY,fields[2]));
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return rt;
    }
    /**
     * Decrypts and parses the whole resource again on every call, and returns null when the name
     * is not present.
     */
    public Author getIntro(String name, int language){
        HashMap<String, Author> map = read(language);
        if(map.containsKey(name)){
            return map.get(name);
        }else{
            return null;
        }
    }
}
