// Stand-in for the repository server's document service.
package se.pelrabex.mt.server.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.mt.server.DocumentService;
import se.pelrabex.mt.server.ValueMap;

/** A document's address is its "href"; documents with the same address are duplicates. */
class DocumentServiceImpl extends Base implements DocumentService {

    DocumentServiceImpl(Session session) {
        super(session);
    }

    private List<ValueMap> documents(List<Long> ids, ValueMap.Type type) {
        List<ValueMap> result = new ArrayList<>();
        for (Long id : ids) {
            ValueMap vm = document(id);
            if (vm != null) {
                vm.setType(type);
                result.add(vm);
            }
        }
        return result;
    }

    @Override
    public List<ValueMap> getDocumentHeaders(List<Long> ids) {
        return documents(ids, ValueMap.Type.HEADER);
    }

    @Override
    public List<ValueMap> getDocuments(List<Long> ids) {
        return documents(ids, ValueMap.Type.FULL);
    }

    @Override
    public ValueMap getDocumentByUUID(long repositoryID, String uuid) {
        List<ValueMap> found = documents(Table.DOCUMENT.ids(db, "fk_repository = ? AND uuid = ?", repositoryID, uuid), ValueMap.Type.FULL);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public List<ValueMap> getDocumentsWithContent(long repositoryID, long languageID, String content, int max) {
        String text = content.toLowerCase();
        List<ValueMap> result = new ArrayList<>();
        for (ValueMap vm : documents(Table.DOCUMENT.ids(db, "fk_repository = ?", repositoryID), ValueMap.Type.HEADER)) {
            String href = vm.getString("href");
            if (result.size() < max && (title(vm, languageID).toLowerCase().contains(text) || href != null && href.toLowerCase().contains(text))) {
                result.add(vm);
            }
        }
        return result;
    }

    private List<List<ValueMap>> duplicates(List<Long> ids) {
        Map<String, List<ValueMap>> byAddress = new LinkedHashMap<>();
        for (ValueMap vm : documents(ids, ValueMap.Type.HEADER)) {
            if (vm.getString("href") != null && !vm.getString("href").isBlank()) {
                byAddress.computeIfAbsent(vm.getString("href").trim(), k -> new ArrayList<>()).add(vm);
            }
        }
        List<List<ValueMap>> result = new ArrayList<>();
        byAddress.values().stream().filter(group -> group.size() > 1).forEach(result::add);
        return result;
    }

    @Override
    public List<List<ValueMap>> getAllDuplicateDocuments(long repositoryID, long languageID) {
        return duplicates(Table.DOCUMENT.ids(db, "fk_repository = ?", repositoryID));
    }

    @Override
    public List<List<ValueMap>> getDuplicateDocuments(long repositoryID, long languageID, List<Long> ids) {
        return duplicates(ids);
    }

    @Override
    public List<ValueMap> getDocumentTypeHeaders(List<Long> ids) {
        List<ValueMap> result = Table.DOCUMENT_TYPE.load(db, ids);
        result.forEach(vm -> vm.setType(ValueMap.Type.HEADER));
        return result;
    }

    @Override
    public List<ValueMap> getDocumentTypes(List<Long> ids) {
        return Table.DOCUMENT_TYPE.load(db, ids);
    }

    @Override
    public Long saveDocumentType(ValueMap type) {
        return save(Table.DOCUMENT_TYPE, type);
    }

    @Override
    public Long saveExternalDocument(ValueMap document) {
        return db.tx(() -> saveDocument(document));
    }

    @Override
    public void removeDocuments(List<Long> ids) {
        db.tx(() -> {
            for (Long id : ids) {
                checkWritable(Table.DOCUMENT, id, null);
                db.update("DELETE FROM symbol_document WHERE fk_document = ?", id);
            }
            Table.DOCUMENT.remove(db, ids);
            return null;
        });
    }

    @Override
    public void removeDocumentTypes(long repositoryID, List<Long> ids) {
        Table.DOCUMENT_TYPE.remove(db, ids);
    }

    @Override
    public List<ValueMap> getExtensionDocuments(List<Long> ids) {
        return Table.EXTENSION_DOCUMENT.load(db, ids);
    }

    @Override
    public Long saveExtensionDocument(ValueMap document) {
        return saveExtension(document);
    }

    @Override
    public void removeExtensionDocuments(List<Long> ids) {
        Table.EXTENSION_DOCUMENT.remove(db, ids);
    }
}
