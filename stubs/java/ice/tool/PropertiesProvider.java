// Stand-in for PropertiesProvider of the outside ice.tool library, which no registry serves:
// only the members the filter calls.
package ice.tool;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PropertiesProvider {
	private static Map<String, PropertiesProvider> instances = new HashMap<String, PropertiesProvider>();
	private Properties props = new Properties();

	// 每个classpath路径只加载一次
	public static synchronized PropertiesProvider getInstance(String path){
		PropertiesProvider pp = instances.get(path);
		if(pp == null){
			pp = new PropertiesProvider();
			try{
				InputStream is = PropertiesProvider.class.getResourceAsStream(path);
				pp.props.load(is);
				is.close();
			}catch(Exception e){
				throw new IllegalStateException("cannot load " + path, e);
			}
			instances.put(path, pp);
		}
		return pp;
	}

	public String getValue(String key){
		return props.getProperty(key);
	}
}
