// Stand-in for the school's server (room, schedule, exercises, answers, long-poll events, the
// exercises to verify before class and the teacher's checks of them), which
// cannot be had here. It runs in process with no network: it reads one class-data JSON file, keeps
// and prints everything the app posts, answers a user's last answer of an interrupt with the
// FinishExerciseEvent the server broadcasts, and sends the classmates' events that the file
// schedules ("events": [{"at": seconds after connect, "type": "finish" | "enter", ...}]).
// Other parts of the file ("welcome", "settings", "room", "schedule", the review's "review" and
// "exercise_review", or any other key) are read with get(key, type); new kinds of posts go through
// post(kind, body), new events through send().
package schoolserver;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrorix.wangxiao.bean.Exercise;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.event.FinishExerciseEvent;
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
