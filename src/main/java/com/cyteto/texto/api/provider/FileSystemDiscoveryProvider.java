package com.cyteto.texto.api.provider;

import com.cyteto.texto.api.DiscoveryContext;
import com.cyteto.texto.api.DiscoveryException;
import com.cyteto.texto.api.DiscoveryProvider;

import java.util.Set;

public class FileSystemDiscoveryProvider implements DiscoveryProvider {

    @Override
    public String getId() {
        return "file";
    }

    @Override
    public boolean supports(String sourceUri) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public Set<String> discover(DiscoveryContext context) throws DiscoveryException {
        throw new UnsupportedOperationException("issue 3");
    }
}
