// Stand-in for the school's server (room, schedule, exercises, answers, long-poll events, the
// exercises to verify before class and the teacher's checks of them), which
// cannot be had here. It runs in process with no network: it reads one class-data JSON file, keeps
// and prints everything the app posts, answers a user's last answer of an interrupt with the
// FinishExerciseEvent the server broadcasts, and sends the classmates' events that the file
// schedules ("events": [{"at": seconds after connect, "type": "finish" | "enter", ...}]).
// Other parts of the file ("welcome", "settings", "room", "schedule", the review's "review" and
// "exercise_review", or any other key) are read with get(key, type); new kinds of posts go through
// post(kind, body), new events through send().
// Races (the file's "races"): it keeps who joined each race and everyone's revive cards, takes the
// race messages (answer, fail), broadcasts each change as a LongpollEvent, gives each race's result
// and, after the last race, the student's statistics (see the race part below).
package schoolserver;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrorix.wangxiao.bean.Exercise;
import com.jalrorix.wangxiao.bean.Races;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.event.FinishExerciseEvent;
import com.jalrorix.wangxiao.event.LongpollEvent;
import com.jalrorix.wangxiao.event.NewEnterEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SchoolServer {

    /** Receives what the server sends, on the main thread. */
    public interface Listener {
        void onServerEvent(Object event);
    }

    private final Gson gson = new Gson();
    private final JsonObject data;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<JsonObject> received = new ArrayList<>();
    /** "user/stage" -> the answers of that user in that interrupt, by exercise id */
    private final Map<String, Map<Integer, JsonObject>> answers = new HashMap<>();
    private Listener listener;

    public SchoolServer(JsonObject data) {
        this.data = data;
    }

    public static SchoolServer open(String path) throws IOException {
        Reader reader = new InputStreamReader(new FileInputStream(new File(path)), StandardCharsets.UTF_8);
        try {
            return new SchoolServer(JsonParser.parseReader(reader).getAsJsonObject());
        } finally {
            reader.close();
        }
    }

    /** The part of the class data under key, as type; null when the file has none. */
    public <T> T get(String key, Class<T> type) {
        JsonElement element = data.get(key);
        return element == null ? null : gson.fromJson(element, type);
    }

    /** Opens the event channel: from now on the file's scheduled events are sent. */
    public void connect(Listener listener) {
        this.listener = listener;
        JsonElement events = data.get("events");
        if (events == null) {
            return;
        }
        for (JsonElement element : events.getAsJsonArray()) {
            final JsonObject event = element.getAsJsonObject();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendScheduled(event);
                }
            }, (long) (event.get("at").getAsDouble() * 1000));
        }
    }

    public void disconnect() {
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }

    private void sendScheduled(JsonObject event) {
        String type = event.get("type").getAsString();
        if ("finish".equals(type)) {
            send(gson.fromJson(event, FinishExerciseEvent.class));
        } else if ("enter".equals(type)) {
            send(gson.fromJson(event, NewEnterEvent.class));
        } else if ("race_join".equals(type)) {
            joinRace(event.get("race").getAsInt(), gson.fromJson(event.get("user"), Races.User.class));
        } else if ("race_fail".equals(type)) {
            Races.Race race = getRaces().races.get(event.get("race").getAsInt());
            int id = event.get("user").getAsInt();
            for (Races.User user : race.users) {
                if (user.id == id && user.chances >= 0) {
                    failRace(race, id, user.chances - 1);
                }
            }
        } else {
            System.out.println("[server] unknown scheduled event " + event);
        }
    }

    /** Broadcasts an event to the app. */
    public void send(Object event) {
        System.out.println("[server] -> " + event);
        if (listener != null) {
            listener.onServerEvent(event);
        }
    }

    /** Keeps and prints something the app posts. */
    public void post(String kind, JsonObject body) {
        body.addProperty("kind", kind);
        received.add(body);
        System.out.println("[server] <- " + body);
    }

    /**
     * One answer of a user in an interrupt stage. When the user has answered every exercise of
     * the stage, the server broadcasts their FinishExerciseEvent: the share of right answers and
     * the time of all answers.
     */
    public void postAnswer(int userId, Schedule.Stage stage, Exercise exercise, boolean correct,
                           String answer, int score, long timeConsume) {
        JsonObject body = new JsonObject();
        body.addProperty("user_id", userId);
        body.addProperty("stage", stage == null ? -1 : stage.index);
        body.addProperty("exercise_id", exercise.id);
        body.addProperty("is_correct", correct);
        body.addProperty("user_answer", answer);
        body.addProperty("score", score);
        body.addProperty("time_consume", timeConsume);
        post("answer", body);
        if (stage == null || stage.exercises == null) {
            return;
        }
        String key = userId + "/" + stage.index;
        Map<Integer, JsonObject> given = answers.get(key);
        if (given == null) {
            given = new HashMap<>();
            answers.put(key, given);
        }
        given.put(exercise.id, body);
        if (given.size() < stage.exercises.size()) {
            return;
        }
        int right = 0;
        long time = 0;
        for (JsonObject each : given.values()) {
            if (each.get("is_correct").getAsBoolean()) {
                right++;
            }
            time += each.get("time_consume").getAsLong();
        }
        final FinishExerciseEvent event = new FinishExerciseEvent();
        event.user_id = userId;
        event.correct_rate = (float) right / given.size();
        event.time_consume = time;
        handler.post(new Runnable() {
            @Override
            public void run() {
                send(event);
            }
        });
    }

    // ---- races: {"rule": {"title", "items"}, "races": [{"id", "wait_duration", "exercise_duration",
    // "show_result_duration", "reward_score", "exercises", "me": the student, "users": who joined,
    // each {"id", "name", "class_name", "thumbnail", "chances"}}], "elapsed", "preview_url"}.
    // Scheduled classmates' race events: {"type": "race_join", "race": index, "user": {...}} and
    // {"type": "race_fail", "race": index, "user": id} (a wrong answer).

    private Races races;
    /** user id -> revive cards left; users keep their cards from race to race */
    private final Map<Integer, Integer> cards = new HashMap<>();
    private int raceIndex = -1;

    /** The races, one instance all along: the server keeps its users and counts up to date. */
    public Races getRaces() {
        if (races == null) {
            races = get("races", Races.class);
        }
        return races;
    }

    /**
     * The race with that index is on. Its users start with the cards they have left; the student
     * (its "me") joins it when join, or only watches it.
     */
    public void enterRace(int index, boolean join) {
        raceIndex = index;
        Races.Race race = getRaces().races.get(index);
        for (Races.User user : race.users) {
            user.chances = cardsOf(user);
        }
        race.me.chances = cardsOf(race.me);
        if (join) {
            joinRace(index, race.me);
        } else {
            countUsers(race);
        }
    }

    private void joinRace(int index, Races.User user) {
        Races.Race race = getRaces().races.get(index);
        user.chances = cardsOf(user);
        if (!race.users.contains(user)) {
            race.users.add(user);
        }
        countUsers(race);
        broadcast("race " + race.id + ": user " + user.id + " joined with " + user.chances + " revive cards");
    }

    /** A race message of the student: "answer" is kept, "fail" costs a card or knocks out. */
    public void postRaceMessage(String json) {
        JsonObject message = JsonParser.parseString(json).getAsJsonObject();
        String type = message.get("type").getAsString();
        post("race_" + type, message);
        if ("fail".equals(type) && raceIndex != -1) {
            JsonObject user = message.getAsJsonObject("data").getAsJsonObject("user");
            failRace(getRaces().races.get(raceIndex), user.get("id").getAsInt(), user.get("chances").getAsInt());
        }
    }

    /** The user answered wrong and has chances left now: -1 means out of the race. */
    private void failRace(Races.Race race, int id, int chances) {
        for (Races.User user : race.users) {
            if (user.id == id) {
                user.chances = chances;
            }
        }
        if (race.me.id == id) {
            race.me.chances = chances;
        }
        cards.put(id, Math.max(chances, 0));
        countUsers(race);
        broadcast("race " + race.id + ": user " + id + (chances < 0 ? " knocked out" : " has " + chances + " revive cards left"));
    }

    private int cardsOf(Races.User user) {
        Integer left = cards.get(user.id);
        return left == null ? user.chances : left;
    }

    private static void countUsers(Races.Race race) {
        race.total_user_count = race.users.size();
        race.failed_user_count = 0;
        for (Races.User user : race.users) {
            if (user.chances < 0) {
                race.failed_user_count++;
            }
        }
    }

    private void broadcast(final String change) {
        System.out.println("[server] " + change);
        handler.post(new Runnable() {
            @Override
            public void run() {
                send(new LongpollEvent());
            }
        });
    }

    /** The end of a race: the users still in win it, each getting its reward score. */
    public Races.Result getRaceResult(int index) {
        Races.Race race = getRaces().races.get(index);
        Races.Result result = new Races.Result();
        result.winners = new ArrayList<>();
        for (Races.User user : race.users) {
            if (user.chances >= 0) {
                result.winners.add(winner(user, race.reward_score));
            }
        }
        result.me = winner(race.me, won(race) ? race.reward_score : 0);
        System.out.println("[server] -> race " + race.id + " result: " + result.winners.size() + " winners, student's score " + result.me.reward.score);
        return result;
    }

    private static boolean won(Races.Race race) {
        return race.users.contains(race.me) && race.me.chances >= 0;
    }

    private static Races.Winner winner(Races.User user, int score) {
        Races.Winner winner = new Races.Winner();
        winner.id = user.id;
        winner.name = user.name;
        winner.thumbnail = user.thumbnail;
        winner.class_name = user.class_name;
        winner.reward = new Races.Reward();
        winner.reward.score = score;
        return winner;
    }

    /** After the last race: the races the student entered and won, the score won, the cards left. */
    public String getRaceStatistics() {
        int entered = 0;
        int won = 0;
        int score = 0;
        Races.User me = null;
        for (Races.Race race : getRaces().races) {
            me = race.me;
            if (race.users.contains(race.me)) {
                entered++;
            }
            if (won(race)) {
                won++;
                score += race.reward_score;
            }
        }
        JsonObject statistics = new JsonObject();
        statistics.addProperty("entered_race", entered);
        statistics.addProperty("win_race", won);
        JsonObject reward = new JsonObject();
        reward.addProperty("score", score);
        statistics.add("reward", reward);
        JsonObject user = gson.toJsonTree(me).getAsJsonObject();
        user.addProperty("chances", cardsOf(me));
        JsonObject body = new JsonObject();
        body.add("my_statistics", statistics);
        body.add("me", user);
        System.out.println("[server] -> race statistics " + body);
        return body.toString();
    }

    /**
     * A teacher's check of an exercise before class: the pass or fail value that the class
     * data's "verify" part gives the exercise in its _check. Kept with the exercise it belongs to.
     */
    public void postCheck(String check) {
        JsonObject body = new JsonObject();
        body.addProperty("check", check);
        JsonElement verify = data.get("verify");
        if (verify != null) {
            for (JsonElement interrupt : verify.getAsJsonObject().getAsJsonArray("interrupts")) {
                for (JsonElement element : interrupt.getAsJsonObject().getAsJsonArray("exercises")) {
                    JsonObject exercise = element.getAsJsonObject();
                    JsonObject values = exercise.getAsJsonObject("_check");
                    if (values == null) {
                        continue;
                    }
                    for (String result : new String[]{"pass", "fail"}) {
                        if (values.has(result) && values.get(result).getAsString().equals(check)) {
                            body.addProperty("exercise_id", exercise.get("id").getAsInt());
                            body.addProperty("result", result);
                        }
                    }
                }
            }
        }
        post("check", body);
    }

    /** Everything the app posted, in order; each has its "kind". */
    public List<JsonObject> getReceived() {
        return received;
    }
}
