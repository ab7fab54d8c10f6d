/*
 * Stand-in for the game's online server: not the real one, a small server for trying and testing
 * online play on this machine (JDK only). It pairs the first two players waiting, keeps each
 * player's lines until they poll, relays moves and messages to both players of a game, and serves
 * the high score table from the file given at its start ("score;name" a line).
 *
 *   java stubs/GameServer.java <port> <high score file>
 *
 * Requests: GET any path ?op=join|poll|mov|msg|top|score &alias=<alias> &arg=<column or text>.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer
{
    // the lines that wait for each player, and each player's opponent
    private final Map<String, StringBuilder> lines     = new HashMap<>();
    private final Map<String, String>        opponents = new HashMap<>();
    private final List<String[]>             scores    = new ArrayList<>();
    private String                           waiting;
    private int                              games;

    GameServer(List<String> aScores)
    {
        for (String line : aScores)
        {
            if (line.contains(";")) scores.add(line.trim().split(";"));
        }
        scores.sort((a, b) -> Integer.parseInt(b[0].trim()) - Integer.parseInt(a[0].trim()));
    }

    public static void main(String[] aArgs) throws IOException
    {
        GameServer server = new GameServer(Files.readAllLines(Paths.get(aArgs[1])));
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(aArgs[0])), 0);
        http.createContext("/", server::handle);
        http.start();
        System.out.println("GameServer listening on port " + aArgs[0]);
    }

    private void handle(HttpExchange aExchange) throws IOException
    {
        Map<String, String> query = new HashMap<>();
        String raw = aExchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&"))
        {
            int p = pair.indexOf('=');
            if (p > 0) query.put(pair.substring(0, p), URLDecoder.decode(pair.substring(p + 1), StandardCharsets.UTF_8));
        }
        byte[] reply = answer(query.getOrDefault("op", ""), query.getOrDefault("alias", ""), query.getOrDefault("arg", ""))
                .getBytes(StandardCharsets.UTF_8);
        aExchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        aExchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = aExchange.getResponseBody())
        {
            out.write(reply);
        }
    }

    synchronized String answer(String aOp, String aAlias, String aArg)
    {
        switch (aOp)
        {
            case "join":
            {
                // a player who joins again leaves the game it was in
                lines.put(aAlias, new StringBuilder());
                opponents.remove(aAlias);
                add(aAlias, "OK:" + aAlias);
                if (waiting == null || waiting.equals(aAlias))
                {
                    waiting = aAlias;
                    break;
                }
                // the one who waited moves first
                String first = waiting;
                waiting = null;
                games++;
                opponents.put(first, aAlias);
                opponents.put(aAlias, first);
                add(first, "in:" + aAlias);
                add(aAlias, "pls:" + first + "," + games);
                for (String player : new String[] { first, aAlias })
                {
                    add(player, first + " started");
                    add(player, aAlias + " started");
                }
                break;
            }
            case "mov":
            case "msg":
            {
                String opponent = opponents.get(aAlias);
                if (opponent == null) return "err no game\n";
                String line = aOp + ":" + aAlias + ":" + aArg.replace('\n', ' ');
                add(aAlias, line);
                add(opponent, line);
                break;
            }
            case "top":
            {
                StringBuilder table = new StringBuilder();
                for (int i = 0; i < 10 && i < scores.size(); i++)
                {
                    String[] entry = scores.get(i);
                    table.append(entry[0].trim()).append(';').append(entry[1].trim()).append(';');
                }
                return table.append('\n').toString();
            }
            case "score":
            {
                for (String[] entry : scores)
                {
                    if (entry[1].trim().equals(aAlias)) return entry[0].trim();
                }
                return "0";
            }
            case "poll":
                break;
            default:
                return "err unknown request\n";
        }
        StringBuilder waitingLines = lines.get(aAlias);
        if (waitingLines == null) return "";
        String reply = waitingLines.toString();
        waitingLines.setLength(0);
        return reply;
    }

    private void add(String aAlias, String aLine)
    {
        lines.computeIfAbsent(aAlias, a -> new StringBuilder()).append(aLine).append('\n');
    }
}
