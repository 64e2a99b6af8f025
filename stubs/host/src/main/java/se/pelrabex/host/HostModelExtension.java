// Stand-in for a model extension of the host application: two model types, three symbol types (the process type with
// two variants) and the flow edge type, so that models and symbols can be made.
package se.pelrabex.host;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelFamily;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.Type;

public class HostModelExtension implements ModelExtension {

    private final List<ModelType> modelTypes = List.of(
            new HostModelType("PROCESS_MAP", "Process map"), new HostModelType("ORGANISATION_CHART", "Organisation chart"));
    private final List<SymbolType> symbolTypes = new ArrayList<>();
    private final List<EdgeType> edgeTypes = List.of(new HostEdgeType("FLOW", "flows to", "flows from"));

    public HostModelExtension() {
        HostSymbolType process = new HostSymbolType("PROCESS", "Process");
        process.variants.add(new HostVariant(process, "PROCESS", "Process", new Dimension(120, 60)));
        process.variants.add(new HostVariant(process, "SUBPROCESS", "Subprocess", new Dimension(120, 80)));
        symbolTypes.add(process);
        for (String[] type : new String[][] {{"ROLE", "Role"}, {"EVENT", "Event"}}) {
            HostSymbolType symbolType = new HostSymbolType(type[0], type[1]);
            symbolType.variants.add(new HostVariant(symbolType, type[0], type[1], new Dimension(80, 50)));
            symbolTypes.add(symbolType);
        }
    }

    @Override
    public List<ModelType> getModelTypes() {
        return modelTypes;
    }

    @Override
    public List<SymbolType> getSymbolTypes() {
        return symbolTypes;
    }

    @Override
    public List<EdgeType> getEdgeTypes() {
        return edgeTypes;
    }

    private abstract class HostType implements Type {
        private final String id;
        private final String name;

        HostType(String id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String getID() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getName(Locale locale) {
            return name;
        }

        @Override
        public ModelExtension definedBy() {
            return HostModelExtension.this;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private class HostModelType extends HostType implements ModelType {
        HostModelType(String id, String name) {
            super(id, name);
        }

        @Override
        public ModelFamily getFamily() {
            return null;
        }
    }

    private class HostSymbolType extends HostType implements SymbolType {
        private final List<SymbolVariant> variants = new ArrayList<>();

        HostSymbolType(String id, String name) {
            super(id, name);
        }

        @Override
        public List<SymbolVariant> getVariants() {
            return variants;
        }

        @Override
        public SymbolType getGroupParent() {
            return this;
        }
    }

    private class HostVariant extends HostType implements SymbolVariant {
        private final SymbolType type;
        private final Dimension size;

        HostVariant(SymbolType type, String id, String name, Dimension size) {
            super(id, name);
            this.type = type;
            this.size = size;
        }

        @Override
        public SymbolType getType() {
            return type;
        }

        @Override
        public Dimension getDefaultSize() {
            return new Dimension(size);
        }

        @Override
        public boolean isDefaultSizeEditable() {
            return true;
        }
    }

    private class HostEdgeType extends HostType implements EdgeType {
        private final String forward;
        private final String reverse;

        HostEdgeType(String id, String forward, String reverse) {
            super(id, id.charAt(0) + id.substring(1).toLowerCase());
            this.forward = forward;
            this.reverse = reverse;
        }

        @Override
        public String getForwardName() {
            return forward;
        }

        @Override
        public String getForwardName(Locale locale) {
            return forward;
        }

        @Override
        public String getReverseName() {
            return reverse;
        }

        @Override
        public String getReverseName(Locale locale) {
            return reverse;
        }

        @Override
        public EdgeType getReverseType() {
            return this;
        }
    }
}
