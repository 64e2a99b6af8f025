// Stand-in for the repository server's colour scheme service.
package se.pelrabex.mt.server.impl;

import java.util.List;

import se.pelrabex.mt.server.ColorSchemeService;
import se.pelrabex.mt.server.ValueMap;

class ColorSchemeServiceImpl extends Base implements ColorSchemeService {

    ColorSchemeServiceImpl(Session session) {
        super(session);
    }

    @Override
    public List<ValueMap> getColorSchemes(List<Long> ids) {
        return Table.COLOR_SCHEME.load(db, ids);
    }

    @Override
    public Long saveColorScheme(ValueMap vm) {
        return save(Table.COLOR_SCHEME, vm);
    }

    @Override
    public void removeColorSchemes(List<Long> ids) {
        Table.COLOR_SCHEME.remove(db, ids);
    }
}
