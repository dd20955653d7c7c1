package com.zenrefen.molecularmanipulator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.zenrefen.molecularmanipulator.MolecularManipulator;
import com.zenrefen.molecularmanipulator.TestGame;
import com.zenrefen.molecularmanipulator.client.gui.theme.OsqLayout;

class OsqScreensTest {
    @Test
    void everyLayoutTheCodeLoadsHasItsWindow() {
        TestGame.get();
        for (String name : new String[] { "building_access_terminal", "seq_autocrafter", "star_computation_engine",
                "star_chart_calibrator", "star_chart_seal", "star_chart_details" }) {
            assertEquals(name, new OsqUi(name).layout.screen);
        }
        OsqLayout popup = OsqLayout.load(MolecularManipulator.id("osq_light/popup/wireless_selector.json"));
        assertEquals("wireless_selector", new OsqUi(popup).layout.screen);
    }
}
