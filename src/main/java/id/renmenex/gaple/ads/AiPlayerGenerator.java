/*
 * Produces a repeating supply of computer opponents as JSON profiles. Each round builds one
 * profile per name, pairing the parallel arrays by position and adding a random coin amount, then
 * shuffles them. nextPlayer hands the profiles out in order and starts a new round once all have
 * been used.
 */
package id.renmenex.gaple.ads;

import id.renmenex.gaple.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.json.JSONObject;

public class AiPlayerGenerator {

    private final String[] names = {"Raymond","Julius","Louis","Thomas","Yishmael","Piere","Jonathan","Fabian","Joe","Aldrich","Jeremy","Adrian","Kevin","Nathanael","Robbert","Hanna","Gabriella","Calandra","Nirina","Alessandra"};
    private final int[] images = {R.mipmap.ai_m_1,R.mipmap.ai_m_2,R.mipmap.ai_m_3,R.mipmap.ai_m_4,R.mipmap.ai_m_5, R.mipmap.ai_m_6,R.mipmap.ai_m_7,R.mipmap.ai_m_8,R.mipmap.ai_m_9,R.mipmap.ai_m_10,R.mipmap.ai_m_11,R.mipmap.ai_m_12,R.mipmap.ai_m_13,R.mipmap.ai_m_14,R.mipmap.ai_m_15,R.mipmap.ai_f_1,R.mipmap.ai_f_2,R.mipmap.ai_f_3,R.mipmap.ai_f_4,R.mipmap.ai_f_5};
    /**
     * The names, images and levels arrays are parallel, with 20 entries each; the loop indexes all
     * three by names.length.
     */
    private final int[] levels = {1,2,3,4,5,5,5,6,6,6,6,6,6,6,6,4,5,6,6,6};
    private int coinScale = 1;
    private ArrayList<JSONObject> players = new ArrayList<>();
    private int index = 0;
    private Random random = new Random();
    public AiPlayerGenerator(int coinScale){
        this.coinScale = coinScale;
        generatePlayers();
    }

    private void generatePlayers(){
        index = 0;
        players.clear();
        for (int i = 0; i < names.length; i++){
            // rand ranges from 0 to 49 and is raised to at least 4, so coin ranges from 4 to 49
            // times coinScale; with a scale of 100, that is 400 to 4900.
            int rand = random.nextInt(50);
            if (rand < 4){
                rand = 4;
            }
            try{
                JSONObject object = new JSONObject();
                object.put("uid","ai_" + i);
                object.put("name",names[i]);
                object.put("image",images[i]);
                // Experience is fixed by name position and is not random.
                object.put("exp",(i+1));
                object.put("level",levels[i]);
                object.put("coin",(rand * coinScale));
                players.add(object);
            } catch (Exception ignored){ ignored.getMessage(); }
        }
        Collections.shuffle(players,new Random(System.nanoTime()));
    }

    public JSONObject nextPlayer(){
        JSONObject p = players.get(index);
        index = index + 1;
        // The profile is taken before the rebuild, so the last one of a round is still returned,
        // and index is reset to 0 for the next call.
        if (index >= players.size()){
            generatePlayers();
        }
        return p;
    }
}
