/*
 * Turns YAML text into an LlmClientConfig for a chat LLM server. The file, stream and string
 * overloads all parse with SnakeYAML and hand the root map to parseRoot. parseRoot requires an
 * 'llm-server' map and passes it to parseConfig, which copies the optional url and model entries.
 * Structural problems surface as SiteConfigException.
 */
package com.cyteto.texto.config;

import com.cyteto.texto.llmclient.LlmClientConfig;
import com.cyteto.texto.site.SiteConfigException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class ChatLlmServerConfigLoader {

    public static LlmClientConfig load( File file ) throws IOException, SiteConfigException {
        // Try-with-resources closes the file stream once parsing finishes, even if it throws.
        try(FileInputStream fis = new FileInputStream( file )) {
            return load( fis );
        }
    }

    public static LlmClientConfig load( InputStream inputStream ) throws SiteConfigException {
        Yaml yaml = new Yaml();

        // An empty document yields null, which parseRoot turns into "Empty YAML content".
        Map<String, Object> root = yaml.load( inputStream );
        return parseRoot( root );
    }

    public static LlmClientConfig load( String yamlContent ) throws SiteConfigException {
        Yaml yaml = new Yaml();

        Map<String, Object> root = yaml.load( new StringReader( yamlContent ) );
        return parseRoot( root );
    }

    private static LlmClientConfig parseRoot( Map<String, Object> root ) throws SiteConfigException {
        if( root == null ) {
            throw new SiteConfigException( "Empty YAML content" );
        }

        Object serverObj = root.get( "llm-server" );
        if( serverObj == null ) {
            throw new SiteConfigException( "Missing 'llm-server' root element" );
        }
        if( !(serverObj instanceof Map) ) {
            throw new SiteConfigException( "'llm-server' element must be a map" );
        }

        Map<String, Object> serverMap = (Map<String, Object>) serverObj;
        return parseConfig( serverMap );
    }

    private static LlmClientConfig parseConfig( Map<String, Object> serverMap ) throws SiteConfigException {
        LlmClientConfig config = new LlmClientConfig();

        // URL (optional)
        Object urlObj = serverMap.get( "url" );
        if( urlObj != null ) {
            // toString accepts any scalar, so a YAML number such as 8080 becomes "8080".
            config.setUrl( urlObj.toString() );
        }

        // Model (optional)
        Object modelObj = serverMap.get( "model" );
        if( modelObj != null ) {
            config.setModel( modelObj.toString() );
        }

        // Keys that are absent leave whatever values LlmClientConfig's constructor set.
        return config;
    }

}
