package com.cyteto.texto.api.provider;

import com.cyteto.texto.api.DiscoveryContext;
import com.cyteto.texto.api.DiscoveryException;
import com.cyteto.texto.api.DiscoveryProvider;
import com.cyteto.texto.api.ProgressTracker;
import com.cyteto.texto.api.StopProgressException;

import java.util.LinkedHashSet;
import java.util.Set;

public class SampleDatabaseDiscoveryProvider implements DiscoveryProvider {

    @Override
    public String getId() {
        return "db";
    }

    @Override
    public String getName() {
        return "Database Discovery (Sample)";
    }

    @Override
    public String getDescription() {
        return "Sample provider that discovers documents from a database table";
    }

    @Override
    public boolean supports(String sourceUri) {
        return sourceUri != null && sourceUri.startsWith("db://");
    }

    @Override
    public Set<String> discover(DiscoveryContext context) throws DiscoveryException {
        String sourceUri = context.getSourceUri();
        ProgressTracker tracker = context.getProgressTracker();
        boolean verbose = context.isVerbose();
        String tableName = sourceUri.substring("db://".length());
        // A LinkedHashSet keeps the ids in listed order and drops duplicates.
        Set<String> discovered = new LinkedHashSet<>();

        // The tracker is optional, and a stop request surfaces as a DiscoveryException before any
        // URI is produced.
        if (tracker != null) {
            try {
                tracker.step("Querying table: " + tableName);
            } catch (StopProgressException e) {
                throw new DiscoveryException("Discovery was stopped by user.", e);
            }
        }

        String[] mockDocumentIds = {"doc001", "doc002", "doc003", "report-2024-01", "manual-v2"};
        for (String docId : mockDocumentIds) {
            String uri = "db://" + tableName + "/" + docId;
            discovered.add(uri);
            if (verbose) {
                System.out.println("  Found: " + uri);
            }
        }

        return discovered;
    }
}
