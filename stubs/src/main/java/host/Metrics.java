// Stand-in for a plugin statistics library (and its server), shared by the two Metrics stand-ins:
// graphs of named plotters; start() logs each plotter's name and value once, with no network.
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class Metrics {
    private final Logger logger;
    private final List<Graph> graphs = new ArrayList<Graph>();

    protected Metrics(Logger logger) {
        this.logger = logger;
    }

    public Graph createGraph(String name) {
        Graph graph = new Graph(name);
        graphs.add(graph);
        return graph;
    }

    public boolean start() {
        for (Graph graph : graphs) {
            for (Plotter plotter : graph.plotters) {
                logger.info("Metrics [" + graph.name + "] " + plotter.name + ": " + plotter.getValue());
            }
        }
        return true;
    }

    public static class Graph {
        private final String name;
        private final List<Plotter> plotters = new ArrayList<Plotter>();

        private Graph(String name) {
            this.name = name;
        }

        public void addPlotter(Plotter plotter) {
            plotters.add(plotter);
        }
    }

    public abstract static class Plotter {
        private final String name;

        public Plotter(String name) {
            this.name = name;
        }

        public abstract int getValue();
    }
}
