/*
 * Keeps one process-wide registry of server entries and saves it as a JSON file. Each entry holds
 * a name, AE title, IP, port and protocol. The single instance loads the file when the class is
 * first used; if no file exists, one built-in default entry is installed instead. add and
 * checkUnique reject an entry equal to one already held, while setAll and loadJson replace the
 * whole content without that check. Changes stay in memory until saveJson writes them back to the
 * same path that loadJson reads.
 */
package elbelor.mod;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import elbelor.cmn.Enums;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QRServers extends MyModelMap<QRServerModel> {
	/**
	 * Instance field initializers run before the constructor body, so this logger is already set
	 * when the constructor calls loadJson.
	 */
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * Created during class initialization, so the file is read once, on first use of the class;
	 * later edits to the file are seen only through an explicit loadJson call.
	 */
	private static final QRServers instance = new QRServers();

	public static QRServers getInstance() {
		return instance;
	}

	private QRServers() {
		loadJson();
	}

	@Override
	public void add(QRServerModel svr) {
		// Duplicates are decided by QRServerModel.equals against every held entry. A rejected
		// entry is only logged, so callers of this overload get no signal that nothing was added.
		if (checkUnique(svr) == false) {
			log.warn("ServerModel is already exist. add failed. {}", svr);
			return;
		}
		ts.put(svr.getQrn(), svr);
	}

	/**
	 * Returns the new entry, or null when an equal entry is already held, so callers must check
	 * the result before using it.
	 */
	public QRServerModel add(String qrn, String aet, String ip, int port, Enums.QRProtocol protocol) {
		QRServerModel qr = new QRServerModel(qrn, aet, ip, port, protocol);
		if (checkUnique(qr) == false) {
			log.warn("ServerModel is already exist. add failed. {}", qr);
			return null;
		}
		ts.put(qr.getQrn(), qr);
		return qr;
	}
	
	@Override
	public void setAll(List<QRServerModel> ms) {
		// Replaces everything with the given list and skips the uniqueness check that add applies,
		// so equal entries from the list are all put in.
		ts.clear();
		for (QRServerModel m : ms)
			ts.put(m.getQrn(), m);
	}

	protected String getDefaultConfigPath() {
		// Resolves the file location from the working directory. For example, a working directory
		// .../app/plugin/x has the parent .../app/plugin, which ends with the element plugin, so
		// the file lands in .../app. Path.endsWith compares whole name elements, so a parent named
		// myplugin does not match.
		Path currentPath = Paths.get(System.getProperty("user.dir"));
        Path parentPath = currentPath.getParent();
        
        // mPACS plugin build의 경우 plugin 아래의 위치를 조정한다.
        if (parentPath!= null && parentPath.endsWith("plugin") ) {
        	if (parentPath.getParent() != null)
        		currentPath = parentPath.getParent();
        }
        
        // mview_with_plugins_jdk17의 경우
        if (parentPath!= null && parentPath.endsWith("mview_with_plugins_jdk17")) {
        	// Uses the mview folder under the matched parent, which is a sibling of the working
        	// directory.
        	currentPath = Paths.get(parentPath.toString(), "mview");
        }
		
		// The file name is joined with a backslash separator rather than through Path.resolve.
		String configJsonPath = new StringBuilder(currentPath.toAbsolutePath().toString()).append("\\Servers.json").toString();
		return configJsonPath;
	}
	
	@SuppressWarnings({ "unchecked" })
    public void saveJson() {
		String fpath = getDefaultConfigPath();
		
        JSONObject doc = new JSONObject();
        JSONArray arr = new JSONArray();

        List<QRServerModel> lst = new ArrayList<QRServerModel>(ts.values());

        for (QRServerModel db : lst) {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("QRN", db.getQrn());
            jsonObj.put("AET", db.getAet());
            jsonObj.put("IP", db.getIp());
            jsonObj.put("PORT", db.getPort());
            jsonObj.put("PROTOCOL", db.getProtocol().toString());            
            arr.add(jsonObj);
        }

        doc.put("SERVERS", arr);

        try {
            FileWriter file = new FileWriter(fpath);
            file.write(doc.toJSONString());
            file.flush();
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	public void loadJson() {
		String fpath = getDefaultConfigPath();
		
        File f = new File(fpath);
        // A missing file installs the default entry in memory only; nothing is written until
        // saveJson is called.
        if (!f.exists()) {
            init();
            return;
        }

        try {
            JSONParser pars = new JSONParser();
            JSONObject doc = (JSONObject) pars.parse(new FileReader(fpath));
            // This return happens before the clear, so the entries already held survive.
            if (doc == null)
                return;

            // The clear happens only after the file has parsed. An exception while reading items
            // keeps the entries read before it and drops the rest. A missing SERVERS key throws at
            // the loop after the clear has already run.
            ts.clear();
            
            JSONArray arr = (JSONArray) doc.get("SERVERS");
            for (int i = 0; i < arr.size(); i++) {
                JSONObject obj = (JSONObject) arr.get(i);

                String scp = (String) obj.get("QRN");
                String aet = (String) obj.get("AET");
                String ip = (String) obj.get("IP");
                // json-simple parses integer numbers as Long, hence the cast and narrowing; a
                // missing PORT becomes 0.
                int port = (obj.get("PORT") == null) ? 0 : (int) ((Long) obj.get("PORT")).longValue();                
                // Move is kept as the protocol when getType throws for the stored value.
                Enums.QRProtocol protocol = Enums.QRProtocol.Move;
                try {
                	protocol = Enums.QRProtocol.getType((String) obj.get("PROTOCOL"));
                }
                catch(Exception e) {
                	e.printStackTrace();
                }

                // Entries from the file are put under their QRN without passing through
                // checkUnique.
                ts.put(scp,new QRServerModel(scp, aet, ip, port, protocol));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public void init() {
		ts.clear();
		
		// Replaces all entries with one fixed default that uses the Get protocol.
		ts.put("MPACS_Server",new QRServerModel("MPACS_Server", "MVIEW", "192.168.0.202", 13486, Enums.QRProtocol.Get));						
	}
	
	/**
	 * Returns false for null and for any model equal to a held one. Every add therefore compares
	 * against every held entry.
	 */
	protected boolean checkUnique(QRServerModel qvr) {
		if (qvr == null)
			return false;

		List<QRServerModel> lst = new ArrayList<QRServerModel>(ts.values());

		for (QRServerModel db : lst) {
			if (db.equals(qvr))
				return false;
		}		
		return true;
	}
}
