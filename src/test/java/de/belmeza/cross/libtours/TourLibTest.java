/*
 * Drives the tour library through its public entry points, with an in-memory IStorage, a Gui that
 * records what it is shown, and a list that collects every outgoing PNA. Each test feeds PNAs as
 * string lists to IncomingPna.process or calls Tours directly, then checks the stored JSON, the
 * replies found by lastReply and the models last pushed to the Gui. TourLib and Tours are shared
 * singletons, so setUp rebinds them to fresh storage and Gui before every test.
 */
package de.belmeza.cross.libtours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.belmeza.cross.libtours.Pnas.IncomingPna;
import de.belmeza.cross.libtours.interfaces.IGui;
import de.belmeza.cross.libtours.interfaces.IPnaProcessor;
import de.belmeza.cross.libtours.interfaces.IStorage;
import de.belmeza.cross.libtours.tourModels.NodeAction;
import de.belmeza.cross.libtours.tourModels.PortalInfoParams;
import de.belmeza.cross.libtours.tourModels.TourState;
import de.belmeza.cross.libtours.tourModels.TourStateAction;
import de.belmeza.cross.libtours.yfGuiModel.GetTitle;
import de.belmeza.cross.libtours.yfGuiModel.YFBase;
import de.belmeza.cross.libtours.yfGuiModel.YFDestination;
import de.belmeza.cross.libtours.yfGuiModel.YFShipment;
import de.belmeza.cross.libtours.yfGuiModel.YFTour;
import de.belmeza.cross.libtours.titleFormat.buildTitle.TitleElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;

/**
 * The tour library as the app drives it: PNAs from the portal go through IncomingPna into the
 * storage, Tours loads them for the GUI, and the GUI's states run through Tours.processing.
 */
public class TourLibTest {

    /** In-memory storage with the contract of the app's TourStorage. */
    static class MemoryStorage implements IStorage {
        /**
         * Tour JSON keyed by tour id; LinkedHashMap keeps insertion order, which getTours passes
         * on.
         */
        final Map<Long, String> tours = new LinkedHashMap<>();
        /**
         * Progress JSON per tour id, kept apart from the tour so either can be replaced alone.
         */
        final Map<Long, String> progress = new LinkedHashMap<>();
        final Map<StoreType, String> data = new LinkedHashMap<>();

        @Override public void store(String d, StoreType type) { data.put(type, d); }
        /**
         * A type that was never stored yields an empty string, not null.
         */
        @Override public String getData(StoreType type) { return data.containsKey(type) ? data.get(type) : ""; }
        /**
         * A null argument leaves the stored entry untouched, so a progress-only update keeps the
         * tour and vice versa; the Progress argument is not kept.
         */
        @Override public void store(long tourId, String tour, String progressData, Progress p) {
            if (tour != null) tours.put(tourId, tour);
            if (progressData != null) progress.put(tourId, progressData);
        }
        /**
         * Each list holds zero or one entry, depending on whether that id was stored.
         */
        @Override public ToursData getTour(long tourId) {
            List<String> t = new ArrayList<>();
            List<String> p = new ArrayList<>();
            if (tours.containsKey(tourId)) t.add(tours.get(tourId));
            if (progress.containsKey(tourId)) p.add(progress.get(tourId));
            return new ToursData(t, p);
        }
        /**
         * The selector is ignored: every stored tour and every stored progress is returned.
         */
        @Override public ToursData getTours(WhichTours which) {
            return new ToursData(new ArrayList<>(tours.values()), new ArrayList<>(progress.values()));
        }
        /**
         * These three hooks do nothing or report no ids, so no cleanup or open-id bookkeeping
         * takes part in these tests.
         */
        @Override public void removeDangledForms(List<Long> ids) { }
        @Override public List<Long> getSourceIdsFromOpenPnfs() { return new ArrayList<>(); }
        @Override public List<Long> getOpenIdsFromPna663() { return new ArrayList<>(); }
        /**
         * The id list is ignored; only the given tour and its progress are removed.
         */
        @Override public void deleteTourAndProgressById(long id, List<Long> ids) { tours.remove(id); progress.remove(id); }
        @Override public void deleteAll() { tours.clear(); progress.clear(); }
    }

    /**
     * Records the last overview and the last single tour pushed by Tours, which the tests read
     * after each call.
     */
    static class Gui implements IGui {
        List<YFBase> overview;
        TourData shown;
        @Override public void showTour(TourData tourData) { shown = tourData; }
        /**
         * Copied so that later changes to the caller's list do not alter what the test inspects.
         */
        @Override public void showTours(List<? extends YFBase> tours) { overview = new ArrayList<>(tours); }
    }

    private MemoryStorage storage;
    /**
     * JUnit creates a new instance per test, so this list starts empty in every test.
     */
    private final List<IPnaProcessor.PNA> sent = new ArrayList<>();
    private Gui gui;

    /**
     * Workflow 7: the entry link (from null) leads to state 1, state 1 leads to condition 2, and
     * condition 2 branches to state 3 when positive or state 4 when negative. ALL_CHILDREN_DONE
     * makes the branch depend on whether the destination's shipments are finished.
     */
    private static final String WORKFLOW = "{\"mode\":\"STRICT_ORDERED\",\"id\":7,"
        + "\"links\":[{\"from\":null,\"to\":1,\"sort\":1,\"type\":\"DEFAULT\"},"
        + "{\"from\":1,\"to\":2,\"sort\":1,\"type\":\"DEFAULT\"},"
        + "{\"from\":2,\"to\":3,\"sort\":1,\"type\":\"POSITIVE\"},"
        + "{\"from\":2,\"to\":4,\"sort\":2,\"type\":\"NEGATIVE\"}],"
        + "\"nodes\":[" + state(1, "arrived", "Angekommen") + ","
        + "{\"id\":2,\"type\":\"CONDITION\",\"params\":{\"condition\":{\"type\":\"ALL_CHILDREN_DONE\",\"params\":null}}},"
        + state(3, "done", "Fertig") + "," + state(4, "wait", "Warten") + "]}";

    /**
     * Builds a STATE node whose label and ident are the same string, whose aid is 10 plus the node
     * id (node 1 gets 11, which reappears in the PNA 663 data), with no actions and one German
     * title.
     */
    private static String state(int id, String ident, String german) {
        return "{\"id\":" + id + ",\"type\":\"STATE\",\"params\":{\"l\":\"" + ident + "\",\"ident\":\"" + ident
            + "\",\"aid\":" + (10 + id) + ",\"actions\":[],\"s\":[{\"l\":\"de\",\"t\":\"" + german + "\"}]}}";
    }

    /**
     * Tour 100 has one destination, 200, which uses workflow 7 and holds shipments 300 and 301 in
     * positions 1 and 2; every createdOn is 1.
     */
    private static final String TOUR = "{\"id\":100,\"number\":\"T-100\",\"description\":\"Hamburg run\",\"createdOn\":1,"
        + "\"workflows\":[" + WORKFLOW + "],"
        + "\"destinations\":[{\"id\":200,\"number\":\"D-1\",\"description\":\"Depot\",\"createdOn\":1,\"position\":1,\"workflow\":7,"
        + "\"shipments\":[{\"id\":300,\"number\":\"S-1\",\"description\":\"Pallets\",\"createdOn\":1,\"position\":1,\"city\":\"Berlin\",\"action\":1},"
        + "{\"id\":301,\"number\":\"S-2\",\"description\":\"Boxes\",\"createdOn\":1,\"position\":2,\"city\":\"Hamburg\",\"action\":0}]}]}";

    /**
     * Prefixes the fixed header fields and the PNA number and appends "*"; pna(620, "100") gives
     * [PNA, 1, 0, 0, 620, 100, *].
     */
    private static List<String> pna(int number, String... fields) {
        List<String> values = new ArrayList<>(Arrays.asList("PNA", "1", "0", "0", String.valueOf(number)));
        values.addAll(Arrays.asList(fields));
        values.add("*");
        return values;
    }

    @Before
    public void setUp() {
        storage = new MemoryStorage();
        gui = new Gui();
        // Every reply the library sends is appended to sent, which lastReply searches.
        TourLib.Companion.shared().init(storage, sent::add, null, null, "de");
        Tours.Companion.shared().assignGui(gui, null, null);
    }

    /**
     * Scans from the end, so the newest reply with that number wins; returns null when there is
     * none, which the tests use to prove nothing was sent.
     */
    private IPnaProcessor.PNA lastReply(int number) {
        for (int i = sent.size() - 1; i >= 0; i--)
            if (sent.get(i).getNumber() == number) return sent.get(i);
        return null;
    }

    /**
     * Expects a single tour in storage, so the first overview entry is the one just received.
     */
    private YFTour receiveTour() throws Exception {
        assertTrue(IncomingPna.Companion.process(603, pna(603, "100", "1", TOUR)));
        return (YFTour) gui.overview.get(0);
    }

    @Test
    public void pna603StoresTheTourAndShowsItWithItsElements() throws Exception {
        YFTour tour = receiveTour();

        // A new tour is answered with its id and 0.
        assertEquals(Arrays.asList(100L, 0), lastReply(603).getData());
        assertTrue(storage.tours.containsKey(100L));
        assertEquals("T-100", tour.getNumber());
        YFDestination destination = tour.getDestinations().get(200L);
        assertEquals(Arrays.asList(300L, 301L), new ArrayList<>(destination.getShipments().keySet()));
        assertEquals(YFShipment.class, destination.getShipments().get(300L).getClass());

        // the same tour again is a refresh
        IncomingPna.Companion.process(603, pna(603, "100", "1", TOUR));
        // The second delivery of id 100 is answered with 2 instead of 0.
        assertEquals(Arrays.asList(100L, 2), lastReply(603).getData());
    }

    @Test
    public void malformedPnasAreAnsweredWithAnError() throws Exception {
        // a field too few: the check fails before the tour number is read
        List<String> shortPna = pna(603, "100", TOUR);
        IncomingPna.Companion.process(603, shortPna);
        // The first data field 1 marks the rejection, as in the other error replies.
        assertEquals(1, lastReply(603).getData().get(0));

        // a tour without destinations is refused and not stored
        IncomingPna.Companion.process(603, pna(603, "101", "1", "{\"id\":101,\"number\":\"T\",\"description\":\"\",\"createdOn\":1}"));
        // The reply carries the tour id, the code 1 and the reason text.
        assertEquals(Arrays.asList(101L, 1, "no destinations found"), lastReply(603).getData());
        assertFalse(storage.tours.containsKey(101L));

        // Number 604 is not one that IncomingPna claims.
        assertFalse(IncomingPna.Companion.itsMyOwn(604));
    }

    @Test
    public void workflowStatesFollowTheLinksAndTheConditionResult() throws Exception {
        receiveTour();
        // Acquiring tour 100 makes Tours push it through showTour, which fills gui.shown.
        Tours.Companion.shared().acquire(100L);
        YFDestination destination = ((YFTour) gui.shown.getTour()).getDestinations().get(200L);

        // at the start only the first state of the workflow is offered
        assertEquals(1, destination.getStates().size());
        TourState arrived = destination.getStates().get(0);
        assertEquals("Angekommen", arrived.getTitle());

        // Runs the chosen state on the destination; this stores progress, sends a reply and pushes
        // a refreshed tour to the Gui.
        Tours.Companion.shared().processing(destination, arrived);

        // the step is stored and reported to the portal as PNA 663 on destination level
        assertEquals(Arrays.asList(2, 200L, "Angekommen", 0, "11", "arrived", "de", "Angekommen"), lastReply(663).getData());
        // currentWFStep holds the id of the workflow node just processed, here state 1.
        assertTrue(storage.progress.get(100L).contains("\"currentWFStep\":1"));

        // next comes the condition "all children done": shipments are open, so its negative branch
        YFDestination after = ((YFTour) gui.shown.getTour()).getDestinations().get(200L);
        assertEquals(1, after.getStates().size());
        assertEquals("Warten", after.getStates().get(0).getTitle());
    }

    @Test
    public void deletingAShipmentCompletesItForGood() throws Exception {
        YFTour tour = receiveTour();
        YFShipment shipment = tour.getDestinations().get(200L).getShipments().get(300L);
        // shipments without workflow and without custom states get the delete state
        TourState delete = shipment.getStates().get(0);
        assertEquals("Löschen", delete.getTitle());

        // Clearing the replies makes sure lastReply below sees only what this step sends.
        sent.clear();
        Tours.Companion.shared().processing(shipment, delete);

        // Compared with the destination step, the shipment reply starts with 3 instead of 2,
        // carries the shipment id and has "0" where the workflow aid stood.
        assertEquals(Arrays.asList(3, 300L, "Löschen", 2, "0", "delete", "de", "Löschen"), lastReply(663).getData());
        YFTour shown = (YFTour) gui.shown.getTour();
        YFShipment done = shown.getDestinations().get(200L).getShipments().get(300L);
        assertEquals(IStorage.Progress.completed, done.getProgressData().getProgress());
        // A completed element offers no further states.
        assertTrue(done.getStates().isEmpty());

        // a completed element takes no further state
        sent.clear();
        Tours.Companion.shared().processing(done, delete);
        // No 663 reply was sent after the clear, so lastReply returns null.
        assertEquals(null, lastReply(663));
    }

    @Test
    public void aStoredTourThatCannotBeReadIsShownWithItsErrorAndCanOnlyBeDeleted() throws Exception {
        // createdOn is a string here while TOUR uses a number, so the stored tour cannot be read.
        storage.tours.put(7L, "{\"id\":7,\"number\":\"T-7\",\"description\":\"\",\"createdOn\":\"yesterday\"}");
        // reload reads storage directly and bypasses IncomingPna, so only the error handling of
        // the loader is exercised.
        Tours.Companion.shared().reload();
        Tours.Companion.shared().acquire(0L);

        YFBase faulty = gui.overview.get(0);
        assertEquals(7L, faulty.getPortalId());
        assertNotNull(faulty.getError());
        assertEquals(1, faulty.getStates().size());
        // The single state carries a set_state action whose PortalInfoParams ask for the deleted
        // action.
        PortalInfoParams only = (PortalInfoParams) faulty.getStates().get(0).getActions().get(NodeAction.set_state).getParams();
        assertEquals(TourStateAction.deleted, only.getAction());
    }

    @Test
    public void aDestinationWithAllShipmentsDoneIsTheOnlyElementLeftToClose() throws Exception {
        YFTour tour = receiveTour();
        for (long id : new long[] { 300L, 301L }) {
            // Before the first processing gui.shown is still null, so shipment 300 comes from the
            // received tour and shipment 301 from the tour pushed after the first step.
            YFShipment shipment = ((YFTour) (gui.shown == null ? tour : gui.shown.getTour())).getDestinations().get(200L).getShipments().get(id);
            // Each shipment takes the first state it is offered.
            Tours.Companion.shared().processing(shipment, shipment.getStates().get(0));
        }

        YFTour shown = (YFTour) gui.shown.getTour();
        // With both shipments completed, the tour reports diabled and its destination reports
        // enabled, so the destination is the only element still open.
        assertEquals(IGui.ElementState.diabled, shown.getGuiState());
        assertEquals(IGui.ElementState.enabled, shown.getDestinations().get(200L).getGuiState());
    }

    @Test
    public void pna620CancelsAStoredTourAndReportsUnknownOnes() throws Exception {
        receiveTour();

        // A cancel is answered under number 657 with 0 and the tour id, and the stored progress
        // records the canceled state.
        IncomingPna.Companion.process(620, pna(620, "100"));
        assertEquals(Arrays.asList(0, 100L), lastReply(657).getData());
        assertTrue(storage.progress.get(100L).contains("\"state\":\"canceled\""));

        // An unknown id is answered under 658 instead, with the trailing code 3.
        IncomingPna.Companion.process(620, pna(620, "999"));
        assertEquals(Arrays.asList(0, 999L, 3), lastReply(658).getData());
    }

    @Test
    public void pna624WithAnUnreadableReasonCodeIsStillAnsweredFor() throws Exception {
        receiveTour();

        // The second field "x" is not a number; the reply still comes under 623, and its first
        // four values are 0, the tour id, 2 and -3.
        IncomingPna.Companion.process(624, pna(624, "100", "x", "", "0"));
        assertEquals(Arrays.asList(0, 100L, 2, -3), lastReply(623).getData().subList(0, 4));
    }

    @Test
    public void aDescriptionWithQuotesIsShownWithoutItsJsonEscapes() throws Exception {
        // The Java literal yields \" inside the JSON, which parses to a plain quote, so getDesc
        // must return the text without backslashes.
        IncomingPna.Companion.process(603, pna(603, "100", "1", TOUR.replace("Hamburg run", "Hamburg \\\"Nord\\\"")));

        assertEquals("Hamburg \"Nord\"", gui.overview.get(0).getDesc());
    }

    @Test
    public void pna144SetsTheSortModeOfTheOverview() throws Exception {
        receiveTour();
        // Only the tour id and number change; the second tour reuses the same destination and
        // shipment ids.
        String second = TOUR.replace("\"id\":100,\"number\":\"T-100\"", "\"id\":110,\"number\":\"T-110\"");
        IncomingPna.Companion.process(603, pna(603, "110", "1", second));

        // The mode is sent as the numeric code of SortMode.OLDEST and accepted with [0, 0].
        IncomingPna.Companion.process(144, pna(144, String.valueOf(SortMode.OLDEST.getMode())));
        assertEquals(Arrays.asList(0, 0), lastReply(144).getData());
        assertEquals(SortMode.OLDEST, Configuration.Companion.shared().getSortMode());
        // Both tours have createdOn 1; under OLDEST tour 100, received first, leads the overview.
        assertEquals(100L, gui.overview.get(0).getPortalId());

        // Code 9 is refused with an error text, and the sort mode set before stays in effect.
        IncomingPna.Companion.process(144, pna(144, "9"));
        assertEquals(Arrays.asList(1, "sort mode not supported"), lastReply(144).getData());
        assertEquals(SortMode.OLDEST, Configuration.Companion.shared().getSortMode());

        IncomingPna.Companion.process(144, pna(144, String.valueOf(SortMode.NEWEST.getMode())));
        // Switching to NEWEST puts tour 110, received later, first.
        assertEquals(110L, gui.overview.get(0).getPortalId());
    }

    @Test
    public void titleFormatFromPna142BuildsTheTourTitles() throws Exception {
        // Placeholders in ${...} are filled from the element; an empty subtitle is allowed.
        String format = "{\"title\":\"${TourNumber} / ${TourDescription}\",\"subtitle\":\"\",\"destinations\":\"${DestinationNumber}: ${DestinationChildrenCount} Sdg.\"}";
        // process returns true for a usable format, and the reply echoes it after the values 0 and
        // 1.
        assertTrue(IncomingPna.Companion.process(142, pna(142, "0", format)));
        assertEquals(Arrays.asList(0, 1, format), lastReply(142).getData());

        YFTour tour = receiveTour();
        assertEquals("T-100 / Hamburg run", join(GetTitle.Companion.forTour(tour).getFirst()));
        // ${DestinationChildrenCount} becomes 2 for the two shipments of destination 200.
        assertEquals("D-1: 2 Sdg.", join(tour.getDestinations().get(200L).getDestinationTitle()));

        // a broken format is answered with an error and the working one stays in use
        assertTrue(!IncomingPna.Companion.process(142, pna(142, "0", "{")));
        assertEquals(1, lastReply(142).getData().get(0));
        assertNotNull(Configuration.Companion.shared().getTitleFormatPreCompiled());
    }

    /**
     * Concatenates the string of each title element in order, so titles can be compared as plain
     * text.
     */
    private static String join(List<? extends TitleElement> elements) {
        StringBuilder sb = new StringBuilder();
        for (TitleElement e : elements) sb.append(e.getString());
        return sb.toString();
    }
}
